/*
 * Lets a host turn a fragment's swipe-to-dismiss behavior on or off.
 */
package com.miravo.clip.library.Ifragment;

public interface IPortalFragment {
    public void enableSwipeToDismiss();

    public void disableSwipeToDismiss();

}
