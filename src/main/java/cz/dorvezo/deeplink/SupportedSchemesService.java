/*
 * Service contract, marked for the Init runtime level, for looking up the app's URI schemes:
 * resolving a uri to its supported scheme, listing the schemes of one link type, or picking one
 * scheme of that type.
 */
package cz.dorvezo.deeplink;

import android.net.Uri;

import androidx.annotation.Nullable;

import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

import java.util.List;

/**
 * The URI schemes the app handles, by type.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Init)
public interface SupportedSchemesService extends ApplicationServices.Service {
	/** The supported scheme of the uri, or null when the app does not handle its scheme. */
	@Nullable
	SupportedScheme tryResolveUri(Uri uri);

	List<SupportedScheme> getSupportedSchemes(SupportedScheme.Type type);

	/** The first supported scheme of the type, or null when there is none. */
	@Nullable
	SupportedScheme getAnySupportedScheme(SupportedScheme.Type type);
}
