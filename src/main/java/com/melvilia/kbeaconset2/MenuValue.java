/*
 * Holds one menu row's title, details and index; MenuAdapter matches recycled views by that index.
 */
package com.melvilia.kbeaconset2;

class MenuValue{
    String mMenuTitle;
    String mMenuDetails;
    int mMenuIndex;

    public MenuValue(String menuTitle,String menuDetails, int menuIndex) {
        this.mMenuTitle = menuTitle;
        this.mMenuDetails = menuDetails;
        this.mMenuIndex = menuIndex;
    }
};
