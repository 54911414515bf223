/*
 * Holds one help entry: question text, answer text and a selected flag. Each is set and read
 * through plain accessors with no checks. They start as null, null and false.
 */
package com.galtenor.kxqp.ui;

/**
 * store the help data
 */

public class HelpQuestion {

    private String question;
    private String answer;
    private boolean selected;

    public HelpQuestion() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * @return the answer
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * @param answer the answer to set
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public boolean isSelected() {
        return selected;
    }

}
