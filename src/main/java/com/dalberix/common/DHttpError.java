/*
 * Volley error subtype that adds only a fixed serialization identifier.
 */
package com.dalberix.common;

import com.android.volley.VolleyError;

public class DHttpError extends VolleyError{

	private static final long serialVersionUID = 6804114096005046302L;
	
	
}
