/*
 * Builds the help list from string resources numbered from 1, pairing each question with the
 * answer resource of the same number. getInstance hands out one shared object. loadHelpItems
 * clears and refills its public helpItems list in place, so a caller holding that list sees the
 * new contents. The StyleConfig values only choose which answer resource item 3 uses.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Build;

import com.galtenor.kxqp.swipe.StyleConfig;

import java.util.ArrayList;
import java.util.List;

class HelpDataManager {
    private static HelpDataManager instance;

    private String tag = "HelpData";

    public List<HelpQuestion> helpItems = new ArrayList<>();

    private HelpDataManager(Context context) {
    }

    /**
     * Synchronized so concurrent first calls still create one instance; the context reaches the
     * constructor only on that first call.
     */
    public static synchronized HelpDataManager getInstance(Context context) {
        if (null == instance) {
            instance = new HelpDataManager(context);
        }
        return instance;
    }

    public void loadHelpItems(Context context) {
        helpItems.clear();

        //load from local
        int style = StyleConfig.loadStyle(context);
        int buttonPos = StyleConfig.getBannerStyle(context);
        boolean hasData = true;
        int index = 1;

        // Ends at the first index with no question resource, so questions must be numbered without
        // gaps. A missing answer only skips that item.
        while (hasData) {
            HelpQuestion hq = null;
            String strkey = "ad_help_center_question" + index;
            int id = context.getResources().getIdentifier(strkey
                    , "string", context.getPackageName());

            if (id > 0) {
                hq = new HelpQuestion();

                String key = context.getString(id);
                hq.setQuestion(key);

                // skip questions with empty text
                if(Build.VERSION.SDK_INT >= 9 && key.isEmpty()) {
                    index++;
                    continue;
                }
            }
            else {
                hasData = false;
                break;
            }

            String strkey_ask = "ad_help_center_ask"+index;
            int id_ask = context.getResources().getIdentifier(strkey_ask
                    , "string", context.getPackageName());
            if(id_ask>0){
                // For item 3, when style is 0 or buttonPos is anything but -1, the name is built
                // by string concatenation: "ad_help_center_ask" + 3 + 3 gives
                // "ad_help_center_ask33". If that resource is absent, the plain answer id is kept.
                if(index==3 && (style == 0 || buttonPos !=-1)) {
                    int tmp = context.getResources().getIdentifier("ad_help_center_ask" + index+index
                            , "string", context.getPackageName());
                    if(tmp != 0) {
                        id_ask = tmp;
                    }
                }
                hq.setAnswer(context.getString(id_ask));
            }
            // If there is no answer resource, getAnswer() returns null and the item is skipped.
            if (hq != null && hq.getAnswer() != null
                    && hq.getAnswer().toString().length() > 0 &&
                    !"".equals(hq.getAnswer().toString())
                    && hq.getAnswer().toString() != null) {
                helpItems.add(hq);
            }

            index++;
        }
    }
}
