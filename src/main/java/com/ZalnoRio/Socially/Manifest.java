package com.ZalnoRio.Socially;

public final class Manifest
{
	public static final class permission
	{
		/**
		 * The full permission name, prefixed with the package com.ZalnoRio.Socially.
		 */
		public static final String C2D_MESSAGE = "com.ZalnoRio.Socially.permission.C2D_MESSAGE";
	}
}
