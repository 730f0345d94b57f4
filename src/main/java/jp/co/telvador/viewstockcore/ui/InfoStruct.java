/*
 * Holds one notice's HTML text for InfoAdapter; date is fixed.
 */
package jp.co.telvador.viewstockcore.ui;

public class InfoStruct {
    String date;
    String text;

    public InfoStruct(String text){
        this.date = "12345";
        this.text = text;
    }
}
