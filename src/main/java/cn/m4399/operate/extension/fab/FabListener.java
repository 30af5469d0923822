package cn.m4399.operate.extension.fab;

/**
 * What the controller asks of the ball of one activity: show or hide it, pop prompts beside it and
 * light its badge.
 */
interface FabListener {
    void show();

    void hide();

    boolean isShowing();

    /**
     * Shows the prompt beside the ball, or queues it behind the one on screen.
     */
    void onDragStart(FabBuilders.FabPrompt prompt, FabBuilders.PromptAction action);

    void onDragStart(FabBuilders.FabPrompt prompt);

    /**
     * Drops the prompt on screen and every queued one.
     */
    void resetDock();

    void setListener(FabBuilders.FabCallback listener);

    /**
     * Lights the badge on the ball (true) or clears it (false).
     */
    void setBallHighlight(boolean highlight);
}
