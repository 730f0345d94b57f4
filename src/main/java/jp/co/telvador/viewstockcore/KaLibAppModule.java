/*
 * Guice module, added to the application by KaLibApp.addApplicationModules. It binds
 * LibraryService to SqlLiteLibraryService, so any injected LibraryService is the SQLite
 * implementation.
 */
package jp.co.telvador.viewstockcore;

import jp.co.telvador.viewstockcore.db.LibraryService;
import jp.co.telvador.viewstockcore.db.SqlLiteLibraryService;

import roboguice.config.AbstractAndroidModule;

public class KaLibAppModule extends AbstractAndroidModule {

    @Override
    protected void configure() {
        bind(LibraryService.class).to(SqlLiteLibraryService.class);
    }

}
