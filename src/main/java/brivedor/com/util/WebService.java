/*
 * Wraps each operation of one SOAP web service in a static method that builds a ksoap2 request,
 * sends it over HTTP and hands back the reply. Every method takes the same path: put named
 * properties on a SoapObject for the operation, wrap it in a SOAP 1.1 envelope in .NET mode, call
 * the shared endpoint with the namespace-prefixed action, then read the single primitive reply as
 * text. Most methods return that text, usually JSON, for the caller to parse, and a few parse it
 * here with Gson or StringUtil. The only shared state is the three static strings, so calls need
 * no order, but each call blocks on the network and has to run off the Android main thread, where
 * the platform throws and the catch blocks turn that into the method's failure value. Failure
 * values differ from method to method, so each caller must check the one its method uses.
 */
package brivedor.com.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import brivedor.com.RootActivity;
import brivedor.com.model.AbsenceResult;
import brivedor.com.model.BusTrackingModel;
import brivedor.com.model.BusTrackingResult;
import brivedor.com.model.LoginResult;
import brivedor.com.model.ReviewMarkResult;
import brivedor.com.model.ReviewTemplateModel;
import brivedor.com.model.ReviewTemplateResult;
import brivedor.com.model.WeekResult;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {

	/**
	 * Namespace given to every SoapObject, so the operation element of each request body is
	 * written in it.
	 */
	private static String NAMESPACE = "http://tempuri.org/";
	/**
	 * Read once, when the class is initialised, from the system property sschool.ws.url, with the
	 * built-in address used when the property is unset. The field is never assigned again in this
	 * class, so setting the property after the class has loaded has no effect on later calls.
	 */
	private static String URL = System.getProperty("sschool.ws.url", "https://mobile-service.example/WS/MobileService.asmx");
	/**
	 * Prefix for the SOAPAction of every call: each method appends its operation name, so logging
	 * in uses this prefix followed by MobileLogin. It is the same string as NAMESPACE, so the
	 * action and the body element share one namespace.
	 */
	private static String SOAP_ACTION = "http://tempuri.org/";

	/**
	 * Logs a user in with the credentials, the Android device id, the push registration id and the
	 * device name from AppUtil, and turns the reply into a LoginResult through
	 * StringUtil.toLoginResultJson.
	 */
	public static LoginResult Login(String username, String password, String androidId, String regId) {
		// Created before the call, so that when the network call, the cast or the parsing throws,
		// the caller gets this default object instead of an exception. Callers must inspect its
		// fields to tell a failed login from a successful one.
		LoginResult loginResult = new LoginResult();
		SoapObject request = new SoapObject(NAMESPACE, "MobileLogin");
		request.addProperty("username", username);
		request.addProperty("password", password);
		request.addProperty("androidId", androidId);
		request.addProperty("regId", regId);
		// The device name is read here at call time rather than passed in, so Login, Logout and
		// Register all send whatever AppUtil reports for this device.
		request.addProperty("deviceName", AppUtil.getDeviceName());

		// VER11 selects SOAP 1.1, and dotNet switches ksoap2 to the encoding that .NET ASMX
		// services expect. Every method in this class uses the same pair, so a change here should
		// be made in all of them.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		// The request has to be attached before call, because call serialises whatever output
		// object the envelope holds at that moment.
		envelope.setOutputSoapObject(request);

		// A new transport is built for each call and never cached, so no connection object is
		// shared between threads by this class.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		try {
			// Blocks until the server answers or the transport fails; IOException and
			// XmlPullParserException from the transport both land in the catch below.
			androidHttpTransport.call(SOAP_ACTION + "MobileLogin", envelope);
			// The reply is expected to be one primitive value; a structured reply would fail this
			// cast with ClassCastException, which the same catch absorbs.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			// The reply text is handed to StringUtil for parsing; if that throws, loginResult
			// keeps the default built above.
			loginResult = StringUtil.toLoginResultJson(response.toString());
		} catch (Exception ex) {
			// The trace is only printed; nothing is rethrown, so the caller sees failure only
			// through the returned object.
			ex.printStackTrace();
		}
		return loginResult;
	}

	/**
	 * Logs the device out for userName and regId, also sending the device name. Returns the raw
	 * reply text, or the literal "Error occured" when anything throws, so callers must compare
	 * against that exact spelling.
	 */
	public static String Logout(String userName, String regId) {
		String result = "";
		SoapObject request = new SoapObject(NAMESPACE, "MobileLogout");
		request.addProperty("username", userName);
		request.addProperty("regId", regId);
		request.addProperty("deviceName", AppUtil.getDeviceName());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		try {
			androidHttpTransport.call(SOAP_ACTION + "MobileLogout", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			result = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			result = "Error occured";
		}
		return result;
	}

	/**
	 * Fetches a student's schedule in the app's current language. LanguageUtil reads the code from
	 * the activity before the request is built, so the activity has to be usable when this runs.
	 * Returns the reply text, or "Error occured" on any failure.
	 */
	public static String getScheduleJsonString(String studentId, String token, RootActivity activity) {
		String languageCode = LanguageUtil.getCurrentLanguage(activity);
		SoapObject request = new SoapObject(NAMESPACE, "GetStudentSchedule_Lang");
		request.addProperty("studentId", studentId);
		request.addProperty("token", token);
		request.addProperty("languageCode", languageCode);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		// Starts empty, but both the success path and the catch assign it, so the caller gets
		// either the reply or the sentinel and never this empty value.
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetStudentSchedule_Lang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Same flow as the schedule call, but for GetStudentReviewMark_Lang; the language code is
	 * looked up inline while the request is being built.
	 */
	public static String getReviewMarkJsonString(String studentId, String token, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetStudentReviewMark_Lang");
		request.addProperty("studentId", studentId);
		request.addProperty("token", token);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetStudentReviewMark_Lang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Requests the marks of one term. curTerm is added as an int, so ksoap2 sends it as an integer
	 * property named Term, capitalised unlike the other property names in this request.
	 */
	public static String getMarkJsonString(String studentId, String token, int curTerm, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetMarkByStudentLang");
		request.addProperty("studentId", studentId);
		request.addProperty("token", token);
		request.addProperty("Term", curTerm);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetMarkByStudentLang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Sends only schoolId and studentId, with no token and no language code, and returns the reply
	 * text or "Error occured".
	 */
	public static String getStudyResultJsonString(String schoolId, String studentId, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetStudyResult");
		request.addProperty("schoolId", schoolId);
		request.addProperty("studentId", studentId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetStudyResult", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Absence data for one student, sent with studentId and token and no language code; returns
	 * the reply or "Error occured".
	 */
	public static String getAbsenceJsonString(String studentId, String token) {
		SoapObject request = new SoapObject(NAMESPACE, "GetStudentAbsence");
		request.addProperty("studentId", studentId);
		request.addProperty("token", token);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetStudentAbsence", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Sends a teacher id and a token to GetStudentByClass; no class id is passed here, unlike
	 * getListStudentByClassIdJsonString below.
	 */
	public static String getListStudentByTeacherJsonString(String teacherId, String token) {
		SoapObject request = new SoapObject(NAMESPACE, "GetStudentByClass");
		request.addProperty("teacherId", teacherId);
		request.addProperty("token", token);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetStudentByClass", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * The parameters come in the order token then classId, and the class goes out under the
	 * property name clsId. Swapping the two arguments at a call site still compiles but sends the
	 * token as the class.
	 */
	public static String getListStudentByClassIdJsonString(String token, String classId) {
		SoapObject request = new SoapObject(NAMESPACE, "GetStudentByClassId");
		request.addProperty("clsId", classId);
		request.addProperty("token", token);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetStudentByClassId", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Staff list of one school in the current language, authenticated with the token; returns the
	 * reply or "Error occured".
	 */
	public static String getListStaffBySchoolId(String schoolId, String token, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListStaffsLang");
		request.addProperty("schoolId", schoolId);
		request.addProperty("token", token);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListStaffsLang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * The argument order puts token before userType, while the request adds userType first;
	 * properties are written to the envelope in the order of these addProperty calls, not the
	 * order of the parameters.
	 */
	public static String getListStaffConversationByClass(String userId, String token, int userType,
			RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListStaffsConversationNew_Lang");
		request.addProperty("userId", userId);
		request.addProperty("userType", userType);
		request.addProperty("token", token);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListStaffsConversationNew_Lang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Sending log for a user between two dates, in the current language. fromDate and toDate are
	 * passed through unchanged as strings, so they must already be in the format the service
	 * accepts; nothing here checks or converts them.
	 */
	public static String getSendingLogJsonString(String userId, int userType, String token, String fromDate,
			String toDate, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListSendingLogLang");
		request.addProperty("userId", userId);
		request.addProperty("userType", userType);
		request.addProperty("token", token);
		// The wire names are lower-case fromdate and todate; changing their case changes the
		// request that is sent.
		request.addProperty("fromdate", fromDate);
		request.addProperty("todate", toDate);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListSendingLogLang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Sends only the user id and the current language code, with no token, and returns the reply
	 * or "Error occured".
	 */
	public static String getSendingMessageLang(String userId, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetSendingMessageLang");
		request.addProperty("userId", userId);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetSendingMessageLang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Error details for one log entry. The id goes out under the lower-case name logid together
	 * with the token.
	 */
	public static String getDetailLogError(String logId, String token) {
		SoapObject request = new SoapObject(NAMESPACE, "GetErrorLog");
		request.addProperty("logid", logId);
		request.addProperty("token", token);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetErrorLog", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Log detail for one entry in the current language. type is passed through as an int with no
	 * range check, so any value the caller gives reaches the service.
	 */
	public static String getDetailLogAll(String logId, String token, int type, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetLogDetailLang");
		request.addProperty("logid", logId);
		request.addProperty("token", token);
		request.addProperty("type", type);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetLogDetailLang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Sends a password change to the ssaplrdeLang operation. The new password, its confirmation
	 * and the user id go under the property names wpdf, rwpdf and idaskdfkj, and the user type
	 * under ut, exactly as written. Both passwords are sent as given and are not compared with
	 * each other here.
	 */
	public static String changePassword(String newPassword, String confirmPassword, String userId, String token, int userType, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "ssaplrdeLang");
		request.addProperty("wpdf", newPassword);
		request.addProperty("rwpdf", confirmPassword);
		request.addProperty("idaskdfkj", userId);
		request.addProperty("token", token);
		request.addProperty("ut", userType);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		// The catch below does not reassign this, so for this method an empty string, not "Error
		// occured", is what a failed call returns.
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "ssaplrdeLang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return finalJsonString;
	}

	/**
	 * Downloads the text resources for a language code. The code is a parameter here, not read
	 * from an activity like the _Lang calls. Returns an empty string on any failure.
	 */
	public static String getResourceByLanguage(String languageCode) {
		SoapObject request = new SoapObject(NAMESPACE, "GetResourceByLanguage");
		request.addProperty("LanguageCode", languageCode);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetResourceByLanguage", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return finalJsonString;
	}

	/**
	 * Reports the given version code and the platform string Android to GetVersion, and returns
	 * the integer that StringUtil.getRetCode extracts from the reply text.
	 */
	public static int checkCurrentVersion(int version) {
		SoapObject request = new SoapObject(NAMESPACE, "GetVersion");
		request.addProperty("versionCode", version);
		request.addProperty("type", "Android");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		// 0 is returned on any failure, so a caller cannot tell a failed call from a reply whose
		// code is 0.
		int result = 0;
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetVersion", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String finalJsonString = response.toString();
			result = StringUtil.getRetCode(finalJsonString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends one message to several students; ids is a single string holding every id, already
	 * joined by the caller. The sender goes out as uId and ut, whereas sendMessageToClasses and
	 * sendMessageToStaff use userid and usertype, so the three methods cannot share one request
	 * builder without changing what is sent.
	 */
	public static int sendMessageToStudent(String studentIds, String message, String userId, int userType) {
		SoapObject request = new SoapObject(NAMESPACE, "SendMessageToStudent");
		request.addProperty("ids", studentIds);
		request.addProperty("message", message);
		request.addProperty("uId", userId);
		request.addProperty("ut", userType);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		// Stays 0 when anything throws; otherwise it holds whatever getRetCode reads from the
		// reply.
		int result = 0;
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendMessageToStudent", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String str = response.toString();
			result = StringUtil.getRetCode(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Message to several classes at once, with the class ids joined into one string. Returns the
	 * code from getRetCode, or 0 on failure.
	 */
	public static int sendMessageToClasses(String classIds, String message, String userId, int userType) {
		SoapObject request = new SoapObject(NAMESPACE, "SendMessageToClasses");
		request.addProperty("ids", classIds);
		request.addProperty("message", message);
		request.addProperty("userid", userId);
		request.addProperty("usertype", userType);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		int result = 0;
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendMessageToClasses", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String str = response.toString();
			result = StringUtil.getRetCode(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request shape as the class version, sent to SendMessageToStaff with staff ids. Returns
	 * the code from getRetCode, or 0 on failure.
	 */
	public static int sendMessageToStaff(String staffIds, String message, String userId, int userType) {
		SoapObject request = new SoapObject(NAMESPACE, "SendMessageToStaff");
		request.addProperty("ids", staffIds);
		request.addProperty("message", message);
		request.addProperty("userid", userId);
		request.addProperty("usertype", userType);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		int result = 0;
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendMessageToStaff", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String str = response.toString();
			result = StringUtil.getRetCode(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Registers the device for push delivery. The registration id goes out as lower-case regid,
	 * androidId goes out as deviceId, and the device name comes from AppUtil. Returns the reply or
	 * "Error occured".
	 */
	public static String Register(String registrationId, String userName, String androidId, String userId, int userType) {
		SoapObject request = new SoapObject(NAMESPACE, "RegisterDevice");
		request.addProperty("regid", registrationId);
		request.addProperty("username", userName);
		request.addProperty("deviceId", androidId);
		request.addProperty("userId", userId);
		request.addProperty("userType", userType);
		request.addProperty("deviceName", AppUtil.getDeviceName());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "RegisterDevice", envelope);

			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Class list of one school, sent with the token; returns the reply or "Error occured".
	 */
	public static String getClassesBySchoolId(String schoolId, String token) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListClass");
		request.addProperty("schoolId", schoolId);
		request.addProperty("token", token);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListClass", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Posts a message into a conversation. The sender comes from userId and userType, the receiver
	 * from toUserId and toUserType, and the text goes out as message. conversationId is sent as
	 * given under convId; nothing here checks whether it is empty.
	 */
	public static String createConversation(String schoolId, String userId, int userType, String toUserId,
			int toUserType, String content, String deviceId, String conversationId) {
		SoapObject request = new SoapObject(NAMESPACE, "CreateConversation");
		request.addProperty("schoolId", schoolId);
		request.addProperty("fromUserId", userId);
		request.addProperty("fromUserType", userType);

		request.addProperty("toUserId", toUserId);
		request.addProperty("toUserType", toUserType);
		request.addProperty("message", content);
		request.addProperty("deviceId", deviceId);
		request.addProperty("convId", conversationId);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "CreateConversation", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Feedback list of one conversation in the current language. The current user is sent as
	 * curUserId and curUserType here, whereas createConversation names the same values fromUserId
	 * and fromUserType.
	 */
	public static String getFeedBackByConversationId(String schoolId, String userId, int userType, String toUserId,
			String conversationId, String deviceId, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListFeedbackOfConversation_Lang");
		request.addProperty("schoolId", schoolId);
		request.addProperty("curUserId", userId);
		request.addProperty("curUserType", userType);
		request.addProperty("toUserId", toUserId);
		request.addProperty("convId", conversationId);

		request.addProperty("convId", conversationId);
		request.addProperty("deviceId", deviceId);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListFeedbackOfConversation_Lang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Conversation list for a user in the current language. It sends curUserId with userType,
	 * unlike the feedback call, which pairs curUserId with curUserType.
	 */
	public static String getConversation(String schoolId, String userId, int userType, RootActivity activity) {
		SoapObject request = new SoapObject(NAMESPACE, "GetConversation_Lang");
		request.addProperty("schoolId", schoolId);
		request.addProperty("curUserId", userId);
		request.addProperty("userType", userType);
		request.addProperty("languageCode", LanguageUtil.getCurrentLanguage(activity));
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetConversation_Lang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Sends androidId as id and senderId under the property name token to UpdateMobileSMS. Nothing
	 * is returned; the outcome is only written to the log.
	 */
	public static void UpdateMobileSMS(String androidId, String senderId) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateMobileSMS");
		request.addProperty("id", androidId);
		request.addProperty("token", senderId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateMobileSMS", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		// Logs under the tag GCM the reply or "Error occured" joined to the device id with an
		// underscore; a reply of OK for device abc ends the message with OK_abc.
		Log.i("GCM", "Gửi phản hồi : " + finalJsonString + "_" + androidId);
	}

	/**
	 * Sends the device id, user id and token to UpdateMobileStatus. It returns nothing and
	 * failures are only printed, so the caller gets no signal either way.
	 */
	public static void UpdateStatus(String androidId, String userId, String token) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateMobileStatus");
		request.addProperty("deviceId", androidId);
		request.addProperty("userId", userId);
		request.addProperty("token", token);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateMobileStatus", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the conversations whose ids are joined in one string, for the given user type.
	 * Nothing is returned and failures are only printed.
	 */
	public static void deleteConversation(String conversationIds, int userType) {
		SoapObject request = new SoapObject(NAMESPACE, "DeleteConversation");
		request.addProperty("ids", conversationIds);
		request.addProperty("userType", userType);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		try {
			androidHttpTransport.call(SOAP_ACTION + "DeleteConversation", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Joins the ids with commas before sending, so ["12","15"] becomes "12,15" and an empty list
	 * becomes an empty string. The join runs before the try block, so anything it throws reaches
	 * the caller instead of becoming "Error occured".
	 */
	public static String getStudentListByClassIds(List<String> classIds) {
		String classIdsStr = TextUtils.join(",", classIds);
		SoapObject request = new SoapObject(NAMESPACE, "GetListStudentByClassIds");
		request.addProperty("classIds", classIdsStr);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListStudentByClassIds", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Records check-in or check-out for the given students. checkInOut goes out as type, and the
	 * sender is described three ways: userId, username and fullname. The language is read first.
	 * Returns the reply or "Error occured".
	 */
	public static String sendCheckInOut(String studentIds, int checkInOut, String schoolId, String userId,
			String userName, String fullname, int userType, RootActivity activity) {
		String lang = LanguageUtil.getCurrentLanguage(activity);
		SoapObject request = new SoapObject(NAMESPACE, "SentCheckInOut");
		request.addProperty("studentIds", studentIds);
		request.addProperty("type", checkInOut);
		request.addProperty("schoolId", schoolId);
		request.addProperty("userId", userId);
		request.addProperty("username", userName);
		request.addProperty("fullname", fullname);
		request.addProperty("ut", userType);
		request.addProperty("languageCode", lang);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "SentCheckInOut", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Message list for one user, sent with only the user id; returns the reply or "Error occured".
	 */
	public static String getListMsgByUserId(String userId) {

		SoapObject request = new SoapObject(NAMESPACE, "GetListMsgByUserId");
		request.addProperty("userId", userId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListMsgByUserId", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "Error occured";
		}
		return finalJsonString;
	}

	/**
	 * Week list of a year, parsed here with Gson into WeekResult. If anything throws, the default
	 * object built below is returned. If the reply is a JSON null or empty, fromJson returns null,
	 * and that null replaces the default.
	 */
	public static WeekResult getListWeekOfYear(int currentYear) {
		Gson gson = new Gson();
		WeekResult weekResult = new WeekResult();
		SoapObject request = new SoapObject(NAMESPACE, "GetListWeekOfYear");
		request.addProperty("year", currentYear);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListWeekOfYear", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
			// Gson fills fields by name: JSON keys with no matching field in WeekResult are
			// ignored, and fields missing from the JSON keep their defaults.
			weekResult = gson.fromJson(finalJsonString, WeekResult.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return weekResult;
	}

	/**
	 * Review marks of one class. type and all four date parts are sent on every call, whichever
	 * period type applies, so the caller must pass sensible values even for the unused parts.
	 * Returns the default ReviewMarkResult when anything throws.
	 */
	public static ReviewMarkResult getReviewMarkByClass(String classId, int type, int year, int month, int week, int day) {
		Gson gson = new Gson();
		ReviewMarkResult reviewMarkResult = new ReviewMarkResult();
		SoapObject request = new SoapObject(NAMESPACE, "GetReviewMarkByClass");
		request.addProperty("classId", classId);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("week", week);
		request.addProperty("day", day);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetReviewMarkByClass", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
			reviewMarkResult = gson.fromJson(finalJsonString, ReviewMarkResult.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return reviewMarkResult;
	}

	/**
	 * Absences of one class for a type and a date given as year, month and day, with no week part.
	 * Parsed with Gson, and the default AbsenceResult is returned when anything throws.
	 */
	public static AbsenceResult getListAbsenceByClass(String classId, int type, int year, int month, int day) {
		Gson gson = new Gson();
		AbsenceResult absenceResult = new AbsenceResult();
		SoapObject request = new SoapObject(NAMESPACE, "GetListAbsenceByClass");
		request.addProperty("classId", classId);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("day", day);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListAbsenceByClass", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
			absenceResult = gson.fromJson(finalJsonString, AbsenceResult.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return absenceResult;
	}

	/**
	 * Builds the same UpdateReviewMarkByStudentIds request as updateReviewMarkByStudentIds, with
	 * identical properties. The two methods differ only in their failure value: "aaa" here and
	 * "failed" there.
	 */
	public static String aaaa(String studentIds, String content, int type, int year, int month, int week, int day) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateReviewMarkByStudentIds");
		request.addProperty("studentIds", studentIds);
		request.addProperty("content", content);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("week", week);
		request.addProperty("day", day);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String finalJsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateReviewMarkByStudentIds", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			finalJsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			finalJsonString = "aaa";
		}
		return finalJsonString;
	}

	/**
	 * Applies one review content to several students, whose ids are joined in one string, for a
	 * period given by type, year, month, week and day. Returns the reply, or "failed" on any
	 * failure.
	 */
	public static String updateReviewMarkByStudentIds(String studentIds, String content, int type, int year, int month, int week, int day) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateReviewMarkByStudentIds");
		request.addProperty("studentIds", studentIds);
		request.addProperty("content", content);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("week", week);
		request.addProperty("day", day);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateReviewMarkByStudentIds", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "failed";
		}
		return jsonString;
	}

	/**
	 * Updates one student's review with both notes and content for the given period. Returns the
	 * reply, or "failed".
	 */
	public static String updateReviewMarkByStudent(String studentId, String notes, String content, int type, int year, int month, int week, int day) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateReviewMarkByStudent");
		request.addProperty("studentId", studentId);
		request.addProperty("notes", notes);
		request.addProperty("content", content);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("week", week);
		request.addProperty("day", day);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateReviewMarkByStudent", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "failed";
		}
		return jsonString;
	}

	/**
	 * Full review update for one student. Instead of a content field it sends commentIndexs, a
	 * single string passed through as given. Returns the reply, or "failed".
	 */
	public static String updateReviewMarkFullByStudent(String studentId, String notes, int type, int year, int month, int week, int day, String commentIndexs) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateReviewMarkFullByStudent");
		request.addProperty("studentId", studentId);
		request.addProperty("notes", notes);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("week", week);
		request.addProperty("day", day);
		request.addProperty("commentIndexs", commentIndexs);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateReviewMarkFullByStudent", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "failed";
		}
		return jsonString;
	}

	/**
	 * Sends review marks for the listed students, naming the sender by id, name and user type
	 * (ut). An empty string is the failure value here.
	 */
	public static String sendReviewMark(String userId, String sendName, int userType, String studentIds, int type, int year, int month, int week, int day) {
		SoapObject request = new SoapObject(NAMESPACE, "SendReviewMark");
		request.addProperty("userId", userId);
		request.addProperty("userName", sendName);
		request.addProperty("ut", userType);
		request.addProperty("studentIds", studentIds);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("week", week);
		request.addProperty("day", day);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendReviewMark", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "";
		}
		return jsonString;
	}

	/**
	 * Updates one student's absence. The parameters come as day, year, month, and the properties
	 * are added in that same order, so call sites must pass day first even though the other
	 * methods take year before month.
	 */
	public static String updateAbsence(String studentId, int day, int year, int month, int absenceType, int type) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateAbsence");
		request.addProperty("studentId", studentId);
		request.addProperty("day", day);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("absenceType", absenceType);
		request.addProperty("type", type);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		// "failed" replaces this when anything throws, so an empty reply from the server and a
		// failed call can be told apart.
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateAbsence", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "failed";
		}
		return jsonString;
	}

	/**
	 * Sends absence notices for the listed students in the current language. The language is read
	 * before the request is built. An empty string is returned on failure.
	 */
	public static String sendAbsence(String userId, String sendName, int userType, String studentIds, int type, int year, int month, int day, RootActivity activity) {
		String lang = LanguageUtil.getCurrentLanguage(activity);
		SoapObject request = new SoapObject(NAMESPACE, "SendAbsence_Lang");
		request.addProperty("userId", userId);
		request.addProperty("userName", sendName);
		request.addProperty("ut", userType);
		request.addProperty("studentIds", studentIds);
		request.addProperty("type", type);
		request.addProperty("year", year);
		request.addProperty("month", month);
		request.addProperty("day", day);
		request.addProperty("languageCode", lang);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendAbsence_Lang", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "";
		}
		return jsonString;
	}

	/**
	 * Media message to students. fileBytes and fileNames are single strings, so the file content
	 * must already be turned into text by the caller, and the whole payload travels inside one
	 * SOAP body. An empty string is returned on failure.
	 */
	public static String sendMediaMessage(String studentIds, String fullName, String userId, int userType, String title, String message, String fileBytes, String fileNames) {
		SoapObject request = new SoapObject(NAMESPACE, "SendMediaMessage");
		request.addProperty("studentIds", studentIds);
		request.addProperty("fullname", fullName);
		request.addProperty("userid", userId);
		request.addProperty("usertype", userType);
		request.addProperty("title", title);
		request.addProperty("message", message);
		request.addProperty("fileBytes", fileBytes);
		request.addProperty("fileNames", fileNames);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendMediaMessage", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "";
		}
		return jsonString;
	}

	/**
	 * Same request as sendMediaMessage, but addressed to classes through classIds and sent to
	 * SendMediaMessageForClass.
	 */
	public static String sendMediaMessageToClass(String classIds, String fullName, String userId, int userType, String title, String message, String fileBytes, String fileNames) {
		SoapObject request = new SoapObject(NAMESPACE, "SendMediaMessageForClass");
		request.addProperty("classIds", classIds);
		request.addProperty("fullname", fullName);
		request.addProperty("userid", userId);
		request.addProperty("usertype", userType);
		request.addProperty("title", title);
		request.addProperty("message", message);
		request.addProperty("fileBytes", fileBytes);
		request.addProperty("fileNames", fileNames);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "SendMediaMessageForClass", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "";
		}
		return jsonString;
	}

	/**
	 * Bus tracking entries for the given classes, date, user and type. The reply is parsed into
	 * BusTrackingResult and its ret list is returned directly.
	 */
	public static ArrayList<BusTrackingModel> getListBusTracking(String classIds, String date, String userId, int type) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListBusTracking");
		request.addProperty("classIds", classIds);
		request.addProperty("date", date);
		request.addProperty("userId", userId);
		request.addProperty("type", type);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListBusTracking", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String json = response.toString();
			Gson gson = new Gson();
			BusTrackingResult busTrackingResult = gson.fromJson(json, BusTrackingResult.class);
			// Returns from inside the try. A JSON null or empty reply makes fromJson return null,
			// reading ret then throws NullPointerException, and the catch turns that into the
			// empty list below. A ret that is missing from the JSON is returned as whatever Gson
			// left in it.
			return busTrackingResult.ret;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A new empty list on every failure, so callers can iterate the result without checking
		// the error path.
		return new ArrayList<BusTrackingModel>();
	}

	/**
	 * Comment templates of one school, parsed like the bus tracking call. The ret list of
	 * ReviewTemplateResult is returned, or a new empty list when anything throws.
	 */
	public static ArrayList<ReviewTemplateModel> getListCommentForm(String schoolId) {
		SoapObject request = new SoapObject(NAMESPACE, "GetListCommentForm");
		request.addProperty("schoolId", schoolId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		try {
			androidHttpTransport.call(SOAP_ACTION + "GetListCommentForm", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			String json = response.toString();
			Gson gson = new Gson();
			ReviewTemplateResult reviewTemplateResult = gson.fromJson(json, ReviewTemplateResult.class);
			return reviewTemplateResult.ret;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ArrayList<ReviewTemplateModel>();
	}

	/**
	 * Uploads a student's avatar. The image arrives already encoded as text in imgEncode, and the
	 * name goes out as lower-case filename. Returns the reply or "Error occured".
	 */
	public static String uploadStudentAvatar(String studentId, String imgEncode, String fileName) {
		SoapObject request = new SoapObject(NAMESPACE, "UploadStudentAvatar");
		request.addProperty("studentId", studentId);
		request.addProperty("imgEncode", imgEncode);
		request.addProperty("filename", fileName);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UploadStudentAvatar", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "Error occured";
		}
		return jsonString;
	}

	/**
	 * Marks one message as read for one student; returns the reply or "Error occured".
	 */
	public static String updateReadMessage(String studentId, String messageId) {
		SoapObject request = new SoapObject(NAMESPACE, "UpdateReadMessage");
		request.addProperty("studentId", studentId);
		request.addProperty("messageId", messageId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
		String jsonString = "";
		try {
			androidHttpTransport.call(SOAP_ACTION + "UpdateReadMessage", envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jsonString = response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			jsonString = "Error occured";
		}
		return jsonString;
	}
}
