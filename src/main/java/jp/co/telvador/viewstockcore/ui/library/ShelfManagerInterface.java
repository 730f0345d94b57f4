/*
 * Callbacks the shelf dialog calls to delete, add, rename, reorder and select shelves by position
 * or name.
 */
package jp.co.telvador.viewstockcore.ui.library;

interface ShelfManagerInterface {
    void deleteShelf(int shelfPos, boolean deleteBooks);
    void addShelf(String name);
    void renameShelf(String oldName, String newName);
    void reorder(int start, int end);
    void selectItem(int shelfPos);
}
