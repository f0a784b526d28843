/*
 * Declares an empty service class with no fields or methods.
 */
package com.elrono.market.service;

public class CartServices {

}
