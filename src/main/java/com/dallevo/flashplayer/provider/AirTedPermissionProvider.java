/*
 * Subclasses the TedPermission library's provider without adding or overriding anything.
 */
package com.dallevo.flashplayer.provider;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

public class AirTedPermissionProvider extends TedPermissionProvider {
}
