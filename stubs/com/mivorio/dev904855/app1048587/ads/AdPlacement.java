/* Stand-in for the ad service's placements (see AdLoader): the one placement the galleries use. */
package com.mivorio.dev904855.app1048587.ads;

public enum AdPlacement {
	CONTENT
}
