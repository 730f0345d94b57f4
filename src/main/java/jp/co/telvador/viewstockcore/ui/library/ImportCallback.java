/*
 * Receives an import's progress text and its outcome: cancellation, completion with a book count
 * and a list of book ids, or failure with a message.
 */
package jp.co.telvador.viewstockcore.ui.library;

import java.util.List;

public interface ImportCallback {
    void importStatusUpdate(String statusDetail);
    void importCancelled();
    void importComplete(int bookCount, List<String> v1ToV2BookIds);
    void importFailed(String errorMessage);
}
