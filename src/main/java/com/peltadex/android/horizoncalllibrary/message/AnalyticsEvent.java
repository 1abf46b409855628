package com.peltadex.android.horizoncalllibrary.message;

/**
 * Why the app refreshes its registration with the node; sent with the refresh so the node can
 * count what brings users back. None when the refresh has no particular cause.
 */
public enum AnalyticsEvent
{
	None,
	Activation,
	BroughtToFront,
	Sync,
	More,
	EndCall,
	PushNotificationToken,
	GeoFenceRefused,
	AdPostCallClick,
	AdRecentsBannerClick,
	AdRecentsNativeClick,
	AdConversationsBannerClick,
	AdConversationsNativeClick
}
