/*
 * Holds the amount that full error messages show in dollars.
 */
package com.alvetec.rdcframework.model

/**
 * One check being deposited.
 */
class DepositItem {
    var amount = 0.0
}
