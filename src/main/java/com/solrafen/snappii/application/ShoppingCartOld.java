/*
 * Holds only a private, initially empty list of objects.
 */
package com.solrafen.snappii.application;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartOld {
	private List<Object> items = new ArrayList<Object>();

}
