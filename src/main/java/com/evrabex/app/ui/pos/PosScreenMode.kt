/*
 * Names the three screens the point-of-sale view can show.
 */
package com.evrabex.app.ui.pos

enum class PosScreenMode { CATALOG, CART, PAYMENT }
