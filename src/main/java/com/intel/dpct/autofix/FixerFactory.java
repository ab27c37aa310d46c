/*
 * Builds a registry that maps warning ids to fixer instances from the repeated FixerRegistry
 * annotations on this class. The registry is built once, when the class is initialized. An id may
 * map to several fixers; DPCT1081 gets one for each target address space. getFixers returns every
 * fixer for an id, or, when given a hint, only those whose getFixHint text equals it.
 */
package com.intel.dpct.autofix;

import com.intel.dpct.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@FixerRegistries(value = { 
		@FixerRegistry(id = "DPCT1000", instance = DPCT1000Fixer.class),
		@FixerRegistry(id = "DPCT1001", instance = DPCT1000Fixer.class),
		@FixerRegistry(id = "DPCT1002", instance = DPCT1000Fixer.class),
		@FixerRegistry(id = "DPCT1003", instance = DPCT1003Fixer.class),
		@FixerRegistry(id = "DPCT1005", instance = DPCT1005Fixer.class),
		@FixerRegistry(id = "DPCT1010", instance = DPCT1000Fixer.class),
		@FixerRegistry(id = "DPCT1027", instance = DPCT1000Fixer.class),
		@FixerRegistry(id = "DPCT1058", instance = DPCT1000Fixer.class),
		@FixerRegistry(id = "DPCT1065", instance = DPCT1065Fixer.class,params={"barrier","sycl::access::fence_space::local_space"}),
		@FixerRegistry(id = "DPCT1078", instance = DPCT1078Fixer.class,params={"memory_order::acq_rel","memory_order::seq_cst"}),
		@FixerRegistry(id = "DPCT1081", instance = DPCT1081Fixer.class,params= {"address_space::local_space"}),
		@FixerRegistry(id = "DPCT1081", instance = DPCT1081Fixer.class,params= {"address_space::private_space"})
})

public class FixerFactory {
	private static Map<String, List<IFix>> fixerMap;
	static {
		fixerMap = new HashMap<String, List<IFix>>();
		// getAnnotationsByType returns each FixerRegistry entry, including those held in the
		// FixerRegistries container.
		final FixerRegistry[] annotationsByType = FixerFactory.class.getAnnotationsByType(FixerRegistry.class);
		for (FixerRegistry fixAttri : annotationsByType) {
			try {
				String key = fixAttri.id();
				// The list is created before instantiation. If construction fails, the id can be
				// left with an empty list, which getFixers treats as no fixers.
				if(fixerMap.get(key)==null) {
					fixerMap.put(key, new ArrayList<IFix>());
				}
				List<IFix> fixers = fixerMap.get(key);
				if (fixAttri.params().length == 0) {
					fixers.add(fixAttri.instance().getDeclaredConstructor().newInstance());
				} else {
					// The params array is wrapped in Object[] so that it reaches the String[]
					// constructor as one argument, not spread as varargs.
					fixers.add(fixAttri.instance().getDeclaredConstructor(String[].class).newInstance(new Object[] { fixAttri.params() }));
				}
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	public static List<IFix> getFixers(String warningID) {
		return getFixers(warningID, null);
	}

	public static List<IFix> getFixers(String warningID, String fixHint) {

		// Each registry entry has its own instance. DPCT1000, DPCT1001 and DPCT1002 therefore get
		// separate DPCT1000Fixer objects.
		List<IFix> fixers = fixerMap.get(warningID);
		if (fixers == null || fixers.size() == 0) {
			return Collections.emptyList();
		}

		if (Utils.isNullOrEmpty(fixHint)) {
			return fixers;
		}

		// The hint must match exactly. For DPCT1081 a hint built for local_space selects one of
		// the two fixers.
		return fixers.stream().filter(f -> f.getFixHint().equals(fixHint)).collect(Collectors.toList());
	}
}
