/*
 * Immutable label holder for a section header row in the list.
 */
package com.garrobex.batterycenter;

public class AppConfigListHeader {
    public final String label;
    public AppConfigListHeader(String label){
        this.label = label ;
    }
}
