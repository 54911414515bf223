/*
 * Rejects a missing or empty argument by throwing IllegalArgumentException with the given label
 * followed by "must be specified".
 */
package com.galtenor.kxqp.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ParamChecks
{
	/**
	 * Null always fails; a String fails when it is blank after trimming, an array when its length
	 * is zero, and a collection or map when it is empty; any other non-null object passes.
	 */
	public static void requireNotEmpty( Object obj, String msg )
	{
		if ( obj == null )
			throw new IllegalArgumentException( msg + " must be specified");
		else if ( ( obj instanceof String ) && ( obj.toString().trim().length() == 0 ) )
			throw new IllegalArgumentException( msg + " must be specified");
		else if ( obj.getClass().isArray() && ( Array.getLength( obj ) == 0 ) )
			throw new IllegalArgumentException( msg + " must be specified");
		else if ( obj instanceof Collection && ( ( Collection ) obj ).isEmpty() )
			throw new IllegalArgumentException( msg + " must be specified");
		else if ( obj instanceof Map && ( ( Map ) obj ).isEmpty() )
			throw new IllegalArgumentException( msg + " must be specified");
	}
}
