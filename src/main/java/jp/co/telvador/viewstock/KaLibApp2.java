/*
 * Declares an empty subclass that inherits all of KaLibApp's behaviour unchanged.
 */
package jp.co.telvador.viewstock;

import jp.co.telvador.viewstockcore.KaLibApp;

public class KaLibApp2 extends KaLibApp {
}
