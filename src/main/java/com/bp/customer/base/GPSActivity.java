/*
 * Inherits all behaviour from BaseActivity unchanged.
 */
package com.bp.customer.base;

public class GPSActivity extends BaseActivity {


}
