/*
 * Hooks for validating an application instance's casters: start and stop calls for the pass, and
 * per-caster validate and reset calls that each return a boolean.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
}
