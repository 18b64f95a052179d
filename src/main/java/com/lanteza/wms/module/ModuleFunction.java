/*
 * Calls one reflected Method on behalf of the server, with arguments supplied through many
 * overloaded invoke methods. Each overload packs its parameters into an Object array in its own
 * fixed order, so the stored Method must declare parameters in that order for whichever overload
 * is used. All overloads but one call the stored target; the exception passes a receiver in as
 * returnObj. Every overload handles failure the same way: it unwraps the real cause, finds the
 * cause's first stack frame, logs an error carrying functionName, prints the stack trace and
 * returns normally. Callers therefore never get a result back and never see an exception.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class moduleClass = null;
	/**
	 * Method that every invoke overload calls; its parameter list decides which overload can reach
	 * it without an argument mismatch.
	 */
	Method targetMethod = null;
	/**
	 * Name written into each error log line to identify which function failed.
	 */
	String functionName = null;
	/**
	 * Receiver for the reflective call in every overload except the one taking returnObj. It may
	 * be null only when targetMethod is static: Method.invoke ignores the receiver for static
	 * methods and throws NullPointerException for instance methods.
	 */
	Object target = null;
	
	/**
	 * Stores the four values as given, without checks. A null targetMethod makes each invoke throw
	 * NullPointerException inside its try, which is then logged rather than thrown.
	 */
	public ModuleFunction(Class moduleClass, Method targetMethod, String functionName,Object target)
	{
		this.moduleClass = moduleClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * For handlers that take a stream name ahead of the client, request function and AMF
	 * parameters; the target's method must accept exactly these four, in this order.
	 */
	public void invoke(String streamName,IClient client,RequestFunction function,AMFDataList params)
	{
		try 
		{
			// Method.invoke wraps any exception thrown by the called method in
			// InvocationTargetException. A wrong argument count or type surfaces as
			// IllegalArgumentException instead, and both are caught below.
			targetMethod.invoke(target, new Object[] { streamName, client, function, params });
		} 
		catch (Exception e) 
		{
			// For InvocationTargetException the cause is the handler's own exception, which is
			// what is worth logging. Exceptions raised by reflection itself normally carry no
			// cause, so the exception itself is used.
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			// Fallback location text, kept when the cause has no stack frames.
			String location = Base64.substring("vjnhh\u007fg", 724 / 191);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			// Joins fixed text pieces with functionName, the cause's toString (class name plus
			// message) and the location, giving one log entry per failed call.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(17 + 88, " $=#&+g") +this.functionName+ Base64.substring(",<'", 626 / 120) +cause.toString()+ Base64.substring("ql", 18 + 57) +location);
			// The full trace also goes to standard error. Nothing is rethrown, so the calling code
			// carries on as if the handler had returned.
			cause.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other overloads, this calls targetMethod on returnObj instead of the stored
	 * target, so the receiver is chosen at call time. returnObj must be an instance of the
	 * method's declaring class, or reflection throws IllegalArgumentException, which is logged.
	 */
	public void invoke(IClient client,RequestFunction function,AMFDataList params,Object returnObj)
	{
		try 
		{
			// If returnObj is null and the method is not static, Method.invoke throws
			// NullPointerException, which is caught and logged like any other failure.
			targetMethod.invoke(returnObj, new Object[] { client, function, params });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("`x|vvmu", 43 * 63);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("jjsilm!", 25 * 27) +this.functionName+ FileChunk.toString(111 - 101, "#1,") +cause.toString()+ Base64.substring("{b", 47 - -18) +location);
			cause.printStackTrace();
		}
	}

	/**
	 * Three-argument call for a Cupertino session, passing the session, request and response in
	 * that order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamerSession,IHTTPRequest req,IHTTPResponse resp) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { httpCupertinoStreamerSession,req,resp });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = FileChunk.toString(407 / 103, "vjnhh\u007fg");
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(35 * 33, "jjsilm!") +this.functionName+ FileChunk.toString(22 - -32, "?-8") +cause.toString()+ Base64.substring("+2", 23 * 23) +location);
			cause.printStackTrace();
		}		
	}

	/**
	 * Same as the previous Cupertino overload, with a byte array passed as a fourth argument.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession,IHTTPRequest req, IHTTPResponse resp,byte[] rangeBytes) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { httpStreamerSession,req,resp,rangeBytes });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring(">\"&  '?", 96 + 107);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(43 * 55, "tpi/*'k") +this.functionName+ Base64.substring("bvm", 125 + 78) +cause.toString()+ FileChunk.toString(17 + 80, "{b") +location);
			cause.printStackTrace();
		}				
	}

	/**
	 * Only the first parameter type separates this from the Cupertino overload. A caller passing a
	 * literal null session therefore gets an ambiguous-call compile error and must cast.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSanJoseStreamerSession,IHTTPRequest req, IHTTPResponse resp) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { httpSanJoseStreamerSession,req,resp });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("tlhjjqi", 9 * 57);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(17 * 31, "f~g}xq=") +this.functionName+ FileChunk.toString(-20 - -28, "!3*") +cause.toString()+ Base64.substring("e`", 25 * 55) +location);
			cause.printStackTrace();
		}		
	}
	
	/**
	 * Two-argument form passing the Cupertino session and a byte array.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession,byte[] rangeBytes) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { httpStreamerSession,rangeBytes });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("j.*,,3+", 66 - 3);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("hluknc/", 21 * 61) +this.functionName+ FileChunk.toString(26 + 1, "2&=") +cause.toString()+ FileChunk.toString(38 - 20, "(3") +location);
			cause.printStackTrace();
		}
	}


	/**
	 * Calls a method taking the session, the index, the encryption info, a segment number and a
	 * second int index, in that order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession,IHTTPStreamerCupertinoIndex index,CupertinoEncInfo cupertinoEncInfo,long segNum,int index2) 
	{
		try 
		{
			// segNum and index2 are autoboxed to Long and Integer here, and Method.invoke unboxes
			// them. The target may therefore declare primitive long and int parameters, and
			// widening also lets an Integer reach a long parameter.
			targetMethod.invoke(target, new Object[] { httpStreamerSession,index,cupertinoEncInfo,segNum,index2 });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("vjnhh\u007fg", 845 / 245);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(33 * 63, "vnwmha-") +this.functionName+ FileChunk.toString(-50 - -20, "kyd") +cause.toString()+ FileChunk.toString(49 - 61, "nu") +location);
			cause.printStackTrace();
		}				
	}

	/**
	 * SanJose counterpart of the two-argument form that takes a Cupertino session and a byte
	 * array.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSanJoseStreamerSession,byte[] rangeBytes) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { httpSanJoseStreamerSession,rangeBytes });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = FileChunk.toString(-33 - 49, "{a{\u007f}dz");
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("y\u007fd|\u007fp>", 33 + 15) +this.functionName+ Base64.substring("bvm", 3 * 25) +cause.toString()+ Base64.substring("e`", 18 - 51) +location);
			cause.printStackTrace();
		}				
	}

	/**
	 * Passes the application instance, the stream name and a byte array.
	 */
	public void invoke(IApplicationInstance appInstance,String streamName,byte[] params) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { appInstance,streamName,params });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("}gaecz`", -17 - -25);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("ag|dgh&", 115 - 107) +this.functionName+ Base64.substring("hxc", -15 - 16) +cause.toString()+ FileChunk.toString(-22 - 4, "|g") +location);
			cause.printStackTrace();
		}	
	}

	/**
	 * As in the segment overload above, segNum and segDur are boxed here and unboxed by
	 * reflection, so the target may declare long and int parameters.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String playlistName,CupertinoEncInfo cupertinoEncInfo, long segNum,int segDur) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { liveStreamPacketizer,playlistName,cupertinoEncInfo,segNum,segDur });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("$<8::!9", 11 * 19);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("nf\u007fe`i%", 31 * 25) +this.functionName+ FileChunk.toString(-26 - -62, "-?&") +cause.toString()+ FileChunk.toString(62 - 51, "1,") +location);
			cause.printStackTrace();
		}
	}

	/**
	 * Passes a smooth streaming session and PlayReady key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession,PlayReadyKeyInfo playReadyKeyInfo) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { httpSmoothStreamerSession,playReadyKeyInfo });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = FileChunk.toString(49 * 45, "hptnnum");
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("mkphcl\"", 467 / 113) +this.functionName+ FileChunk.toString(78 + 77, "2&=") +cause.toString()+ FileChunk.toString(38 + 71, "wn") +location);
			cause.printStackTrace();
		}			
	}

	/**
	 * Passes the application instance, the stream name and PlayReady key info.
	 */
	public void invoke(IApplicationInstance appInstance,String streamName,PlayReadyKeyInfo playReadyKeyInfo) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { appInstance,streamName,playReadyKeyInfo });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = Base64.substring("vjnhh\u007fg", 229 / 62);
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("lhqgbo#", 185 / 31) +this.functionName+ Base64.substring("td\u007f", 31 - -62) +cause.toString()+ FileChunk.toString(3 * 9, "!<") +location);
			cause.printStackTrace();
		}
	}

	/**
	 * Takes the same three arguments as the returnObj overload, but calls the stored target.
	 */
	public void invoke(IClient client,RequestFunction function,AMFDataList params) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { client, function, params });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = FileChunk.toString(565 / 168, "vjnhh\u007fg");
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(2 + 100, "/)>&!.d") +this.functionName+ FileChunk.toString(1106 / 165, "/=(") +cause.toString()+ Base64.substring("!<", 3 * 9) +location);
			cause.printStackTrace();
		}
	}

	/**
	 * Single-argument form: calls targetMethod on the stored target with returnObj as its only
	 * argument. The method must therefore take exactly one parameter that returnObj's runtime type
	 * fits; a null returnObj fits any non-primitive parameter.
	 */
	public void invoke(Object returnObj) 
	{
		try 
		{
			targetMethod.invoke(target, new Object[] { returnObj });
		} 
		catch (Exception e) 
		{
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			
			String location = FileChunk.toString(61 + 70, "vjnhh\u007fg");
			
			StackTraceElement stackTrace[] = cause.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
				location = stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "(" + stackTrace[0].getFileName() + ":" + stackTrace[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(9 - -5, "gaf~yv<") +this.functionName+ Base64.substring("bvm", 31 * 53) +cause.toString()+ FileChunk.toString(-13 - 5, "to") +location);
			cause.printStackTrace();
		}
	}
}
