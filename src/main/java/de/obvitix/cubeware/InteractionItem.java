package de.obvitix.cubeware;

/**
 * Contains methods for attaching an action to an object.
 * 
 */
public interface InteractionItem
{
    /**
     * This sets the action for the object
     * 
     * @param runnable
     *            The new action for the object
     */
    public void setClickAction(Runnable runnable);

    /**
     * Gets the action for the object
     * 
     * @return The action for the object
     */
    public Runnable getClickAction();
}
