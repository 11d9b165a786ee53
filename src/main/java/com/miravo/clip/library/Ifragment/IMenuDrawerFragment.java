/*
 * Contract for a menu drawer fragment that takes a whole item list, returns items by index, and
 * adjusts its footer.
 */
package com.miravo.clip.library.Ifragment;

import com.miravo.clip.library.view.MenuDrawerItem;

import java.util.ArrayList;

public interface IMenuDrawerFragment {
    void customizeMenuDrawerFooter(boolean clear);

    MenuDrawerItem getMenuDrawerItem(int index);

    void setMenuDrawerItems(ArrayList<MenuDrawerItem> menuDrawerItems);
}
