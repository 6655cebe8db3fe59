/*
 * Lists the request kinds and resolves each to an endpoint for the selected server type, which
 * defaults to Live and persists on the constant after setServerType.
 */
package com.daldavel.module.userengagement;

public enum UserEngagementNetworkType
{
    Consume_Coupon;
    private UserEngagementNetwork.UserEngagementServerType mServerType;
    private UserEngagementNetworkType()
    {
    	mServerType = UserEngagementNetwork.UserEngagementServerType.Live;
    }
    public void setServerType(UserEngagementNetwork.UserEngagementServerType sType)
    {
    	mServerType = sType;
    }
    /**
     * Live and Sandbox resolve to HTTPS endpoints, Staging to a plain HTTP test endpoint.
     */
    public String getServerURL()
    {
		switch(this)
		{
		case Consume_Coupon: switch(mServerType)
			{
			case Live: return "https://coupon.vendor.example/ci/coupon_page/version2/submit";	
			case Staging: return "http://test.event.vendor.example/ci/coupon_page/version2/submit";
			case Sandbox: return "https://sandbox-coupon.vendor.example/ci/coupon_page/version2/submit";
			}
		
		}
		return null;
    }
}
