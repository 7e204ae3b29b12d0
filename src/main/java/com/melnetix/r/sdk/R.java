package com.melnetix.r.sdk;

public final class R {
	
	public static final class string {
		public static final int app_name =  2131689537;
	}
	
	public static final class style {
	    public static final int AppBaseTheme = 2131755015;
	    public static final int AppTheme = 2131755016;
	}
}
