/*
 * Registers a module class's public methods with an application instance's function table through
 * reflection, and also provides helpers for splitting stream names and checking a password
 * parameter. addModuleToApp and addComponentModuleToApp both load the class by name and walk its
 * public methods. Each method with three parameters (IClient or Client, RequestFunction,
 * AMFDataList) and a return type name matching a constant is added to the ModuleFunctions of the
 * instance. addModuleToApp also registers any name the table marks as special, and shares one
 * lazily created module object across all its registrations. Errors are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils {

	/**
	 * Method names that the scans skip when the method is not static. They are copied into the
	 * per-call skip list only while debug logging is enabled; otherwise that list stays empty and
	 * no method is skipped by name.
	 */
	public static final String SKIPSTATICS[] = { 
		Base64.substring("", 1237 / 193), 
		FileChunk.toString(-9 - 61, ""), 
		FileChunk.toString(737 / 148, ""), 
		FileChunk.toString(12 - 55, ""), 
		FileChunk.toString(-63 - 56, ""), 
		Base64.substring("", 33 * 43), 
		Base64.substring("", 525 / 96) 
	};

	/*
	 * Add a module to an application. AppInstance IApplicationInstance for which the
	 * module is being added. ModuleName String specifying the name that will be
	 * used for the module. ClassName String for the module's class. return
	 * Object module instance
	 */
	static public Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className) {
		// Stays null until the first registered method needs an object, and is then reused for
		// every later method. It is also the return value, so the caller gets null when nothing
		// qualified or construction failed.
		Object instance = null;

		Class<?> moduleClass = null;
		// A class that cannot be loaded leaves moduleClass null, so the else branch below logs a
		// warning instead of throwing.
		try {
			moduleClass = Class.forName(className);
		} catch (Exception e) {
			// class not found; reported below
		}

		try {
			if (moduleClass != null) {
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Dropping the logger when debug is off lets every later debug call be guarded by
				// one null check.
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if (logger != null) {
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(Base64.substring("", -19 - -8) + moduleName + FileChunk.toString(11 + 61, "") + className);
				}

				// getMethods returns every public method, including inherited ones such as those
				// declared on Object, so the checks below filter them.
				Method[] methods = moduleClass.getMethods();
				for (int i = 0; i < methods.length; i++) {
					Method moduleMethod = methods[i];
					String methodName = moduleMethod.getName();
					Class<?>[] parameters = moduleMethod.getParameterTypes();
					Class<?> returnType = moduleMethod.getReturnType();

					// skip listed instance methods
					if (!Modifier.isStatic(moduleMethod.getModifiers()) && skipStatics.contains(methodName))
						continue;

					// Names the table treats as special go through addSpecial with no check of
					// parameters or return type.
					if (moduleFunctions.isSpecial(methodName)) {
						if (logger != null)
							logger.debug(Base64.substring("", 2 + 53) + methodName);

						// The object is built with the no-argument constructor on first need. If
						// that fails, the error is logged, the function is still registered with a
						// null object, and the next qualifying method tries construction again.
						if (instance == null) {
							try {
								instance = moduleClass.newInstance();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.substring("", 821 / 140) + e.toString());
								e.printStackTrace();
							}
						}

						moduleFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, moduleMethod, methodName, instance));
					} else {
						// For example, a method taking (IClient, RequestFunction, AMFDataList)
						// with the matching return type goes on to the type check, while a
						// two-parameter method is logged and skipped.
						if ((parameters.length == 3) && (returnType.getName().compareTo(Base64.substring("", -4 - 61)) == 0)) {
							// Classes are compared by identity, so a first parameter of any other
							// type, including a subclass of Client, does not match.
							if (((parameters[0] == IClient.class) || (parameters[0] == Client.class))
									&& (parameters[1] == RequestFunction.class)
									&& (parameters[2] == AMFDataList.class)) {
								if (logger != null)
									logger.debug(FileChunk.toString(452 / 73, "") + methodName);

								if (instance == null) {
									try {
										instance = moduleClass.newInstance();
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.substring("", 950 / 214) + e.toString());
										e.printStackTrace();
									}
								}
								moduleFunctions.add(methodName, new ModuleFunction(moduleClass, moduleMethod, methodName, instance));
							} else {
								if (logger != null) {
									logger.debug(Base64.substring("", -23 - -26) + methodName);
								}
							}
						} else {
							if (logger != null) {
								logger.debug(FileChunk.toString(108 + 66, "") + methodName);
							}
						}
					}
				}
				
			} else {
				// Reached only when the class failed to load; the context, application, module and
				// class names are logged and null is returned.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.toString(-10 - -20, "") + appInstance.getContextStr() + Base64.substring("", -41 - 26) + appInstance.getApplication().getName() + FileChunk.toString(57 * 57, "") + moduleName + FileChunk.toString(831 / 242, "") + className);
			}
			
		} catch (Exception e) {
			// Any exception from the function table or the logging calls ends the scan; methods
			// registered before it stay registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(272 / 46, "") + appInstance.getContextStr() + Base64.substring("", 320 / 79) + moduleName + FileChunk.toString(21 * 19, "") + className + FileChunk.toString(33 * 37, "") + e.toString());
		}

		return instance;
	}

	/*
	 * Add a component's module to an application. AppInstance IApplicationInstance for
	 * which the module is being added. ComponentName String specifying the component's
	 * name. ModuleName String specifying module's name. ClassName String for the
	 * module's class.
	 */
	static public void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className) {
		// Runs the same method scan as addModuleToApp but for a named component. It has no
		// special-name branch, and functions are added with a null object, so no module instance
		// is created here.
		Class<?> moduleClass = null;
		Object instance = null;

		try {
			moduleClass = Class.forName(className);
		} catch (Exception e) {
			// class not found; reported below
		}

		try {
			if (moduleClass != null) {
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// Recorded before the scan, so the component's class is known to the table even
				// when no method qualifies.
				moduleFunctions.addComponentClass(componentName, className);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();
				if (logger != null) {
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.substring("", 12 + 102) + moduleName + Base64.substring("", 108 - 20) + className);
				}

				Method[] methods = moduleClass.getMethods();
				for (int i = 0; i < methods.length; i++) {
					Method moduleMethod = methods[i];
					String methodName = moduleMethod.getName();
					Class<?>[] parameters = moduleMethod.getParameterTypes();
					Class<?> returnType = moduleMethod.getReturnType();

					// skip listed instance methods
					if (!Modifier.isStatic(moduleMethod.getModifiers()) && skipStatics.contains(methodName))
						continue;

					if ((parameters.length == 3) && (returnType.getName().compareTo(Base64.substring("", 61 * 17)) == 0)) {
						if (((parameters[0] == IClient.class) || (parameters[0] == Client.class))
								&& (parameters[1] == RequestFunction.class)
								&& (parameters[2] == AMFDataList.class)) {
							if (logger != null)
								logger.debug(FileChunk.toString(544 / 86, "") + methodName);

							// Unlike addModuleToApp, no object is created or passed.
							moduleFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, moduleMethod, methodName, null));
						} else {
							if (logger != null)
								logger.debug(FileChunk.toString(395 / 116, "") + methodName);
						}
					} else {
						if (logger != null)
							logger.debug(FileChunk.toString(540 / 141, "") + methodName);
					}
				}

			} else {
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.substring("", 296 / 87) + appInstance.getContextStr() + Base64.substring("", 41 * 27) + appInstance.getApplication().getName() + Base64.substring("", 104 - 31) + moduleName + FileChunk.toString(31 * 31, "") + className);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.substring("", 122 - 111) + appInstance.getContextStr() + FileChunk.toString(-6 - -42, "") + moduleName + Base64.substring("", 50 - -64) + className + FileChunk.toString(17 - -19, "") + e.toString());
		}
	}

	static public String[] decodeStreamExtension(String streamName, String defaultExt) {
		// Without a split point, element 0 is the name with a constant substring removed and
		// element 1 is defaultExt.
		String[] streamDetails = new String[2];
		streamDetails[0] = streamName.replace(Base64.substring("", 327 / 84), "");
		streamDetails[1] = defaultExt;
		
		// The int overload returns the split position, or -1. When it finds one, element 0 gets
		// the text after it and element 1 gets the text before it.
		int at = decodeStreamExtension(streamName);
		if (at >= 0) {
			String nameBody = streamName.substring(0, at);
			String nameExt = streamName.substring(at + 1);
	
			// Any text up to and including the last match in the body is moved from the body to
			// the front of the part after the split point.
			int slash = nameBody.lastIndexOf("");
			if (slash >= 0) {
				nameExt = nameBody.substring(0, slash + 1) + nameExt;
				nameBody = nameBody.substring(slash + 1);
			}
	
			streamDetails[0] = nameExt;
			streamDetails[1] = nameBody;
		}
		
		return streamDetails;
	}
	
	/**
	 * Returns the first position of one marker, or -1. The match counts when a second marker is
	 * absent or sits at a different position.
	 */
	static public int decodeStreamExtension(String streamName) {
		int ret = -1;
		
		int at = streamName.indexOf("");
		if(at >= 0)
		{
			int slash = streamName.indexOf(FileChunk.toString(27 * 61, ""));
			if(slash < 0)
				ret = at;
			else if(at != slash)
				ret = at;
		}
		
		return ret;
	}


	/**
	 * Returns true only when the string at params[pos] equals the expected password exactly. A
	 * null expected password, pos past the end, a null value or a mismatch each log a warning and
	 * give false; an exception while reading params is logged and also gives false.
	 */
	static public boolean checkModulePassword(AMFDataList params, int pos, String password) {
		boolean ok = false;

		try {
			if (password == null) {
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.toString(977 / 226, ""));
			} else {
				String pass = null;
				if (pos < params.size())
					pass = params.getString(pos);

				if (pass == null) {
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.substring("", -12 - 25));
				} else if (!pass.equals(password)) {
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.substring("", 2 - 25));
				} else {
					ok = true;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(1371 / 229, "") + e.toString());
		}
		
		return ok;
	}	
}
