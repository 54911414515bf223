package com.galtenor.kxqp.ui;

/**
 * A screen whose grid can enter delete mode; AppShortcutGridAdapter tells it when the mode starts or ends.
 */
public interface DeleteModeListener {
    /**
     * delete is true when the mode starts and false when it ends.
     */
    void setDeleteMode(boolean delete);
}
