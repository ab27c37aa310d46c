/*
 * Builds Quick Fix choices for a marker: it reads the raw migration message stored on the marker,
 * parses it into a MigrationMsg, asks FixerFactory for the fixers registered under that message's
 * ID, and wraps each fixer together with the raw message in a MarkerResolution.
 */
package com.intel.dpct.markers;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.autofix.FixerFactory;
import com.intel.dpct.autofix.IFix;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

public class MarkerResolutionGenerator implements IMarkerResolutionGenerator {

	public static final String DPCT_MARKER_ID = "com.intel.dpct.warningMarker";
	public static final String DPCT_MARKER_RAW_MESSAGE_ID = "com.intel.dpct.MigrationMsg.rawMessage";


	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {
		// A marker lacking the raw-message attribute falls back to the default passed here and is
		// parsed the same way.
		return createResolution(marker.getAttribute(DPCT_MARKER_RAW_MESSAGE_ID, ""));
	}

	private IMarkerResolution[] createResolution(String rawMessage) {
		List<IMarkerResolution> resolutions = new ArrayList<>();
		MigrationMsg msg = new MigrationMsg(rawMessage);

		List<IFix> fixers = FixerFactory.getFixers(msg.getID());
		// A null list means no fixer is registered for this ID, so an empty array is returned and
		// no choice is offered.
		if (fixers == null) {
			return new IMarkerResolution[0];
		}

		for (IFix fixer : fixers) {
			resolutions.add(new MarkerResolution(fixer, rawMessage));
		}
		return resolutions.toArray(new IMarkerResolution[resolutions.size()]);
	}
}
