package com.zenvotro.sharedlet;

import com.zenvotro.naming.Context;

/** 
   Represents the actions that the sharedlet takes in the background,
   without rendering.
 */
public interface SharedletSessionLogic {
    /**
     * Lifecycle hooks for background work; init receives the naming context to look services up
     * in.
     */
    public void init(Context context);
    public void suspend();
    public void shutdown();
    public void resume();
}
