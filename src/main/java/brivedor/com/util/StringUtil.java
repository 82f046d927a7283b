/*
 * Parses JSON replies from a server into the app's model objects, and holds a few text helpers.
 * Most parsers take a reply whose "ret" key holds an array, walk that array, and copy named keys
 * onto new model instances. A reply that is not valid JSON throws JSONException to the caller,
 * while a missing or mistyped key inside the array stops the walk and returns the items built so
 * far. toLoginResultJson instead reads top-level fields and puts the student entries and an
 * optional teacher entry into one list. GetResource looks up translated text in a Gson-serialised
 * list kept under the "LANGUAGES" preference; every method is static and no state is kept between
 * calls.
 */
package brivedor.com.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import brivedor.com.model.Absence;
import brivedor.com.model.ChatMessage;
import brivedor.com.model.Conversation;
import brivedor.com.model.DetailSmsLog;
import brivedor.com.model.DropDownModel;
import brivedor.com.model.LoginResult;
import brivedor.com.model.Marks;
import brivedor.com.model.ResourceLanguage;
import brivedor.com.model.Result;
import brivedor.com.model.ReviewMark;
import brivedor.com.model.SMS;
import brivedor.com.model.Schedule;
import brivedor.com.model.ScheduleInfo;
import brivedor.com.model.SendingLog;
import brivedor.com.model.Staff;
import brivedor.com.model.Student;
import brivedor.com.model.StudyResult;
import brivedor.com.model.WeekResult;
import brivedor.com.model.iClasses;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	public static boolean isNullOrWhitespace(String s) {
		// String.trim drops every leading and trailing char at or below U+0020, so "  \t\n" counts
		// as whitespace and returns true. The isEmpty check before it only skips the trim call.
		return s == null || s.isEmpty() || s.trim().isEmpty();
	}

	/**
	 * Resolves a Uri to a filesystem path: content Uris are queried for their "_data" column, file
	 * Uris give their own path, and every other scheme gives null.
	 */
	public static String getPath(Context context, Uri uri)
			throws URISyntaxException {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;
			try {
				// Any failure here returns null through the empty catch below, including a null
				// cursor (the getColumnIndexOrThrow call then throws) or a provider without a
				// "_data" column.
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				// An empty result leaves moveToFirst false, so control falls through to the final
				// return null.
				if (cursor.moveToFirst())
					return cursor.getString(column_index);
			} catch (Exception uex) {
			} finally {
				// The finally block runs on the early return as well, so the cursor is closed
				// whether or not a row was found.
				if (cursor != null)
					cursor.close();
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		return null;
	}

	/**
	 * Turns text into plain ASCII by splitting accented letters into base letter plus combining
	 * marks, mapping a few symbols, then deleting everything non-ASCII. For example "Đà_Nẵng"
	 * becomes "Da-Nang".
	 */
	public static String ConvertStringTextToNonAccent(String Input) {
		// NFD decomposition must come first: it turns "à" into "a" plus a combining grave, so the
		// final strip removes only the mark and keeps the letter.
		Input = Normalizer.normalize(Input, Normalizer.Form.NFD);
		// D with stroke (upper and lower case) has no NFD decomposition, so without these two
		// replacements the strip at the end would delete the letter entirely.
		Input = Input.replace('\u0110', 'D');
		Input = Input.replace('\u0111', 'd');
		// Underscore and en dash both become a plain hyphen.
		Input = Input.replace('_', '-');
		Input = Input.replace('–', '-');
		// Double quote, left single quotation mark and backtick are all turned into an ASCII
		// apostrophe, so they survive as one uniform quote character.
		Input = Input.replace('"', '\'');
		Input = Input.replace('‘', '\'');
		Input = Input.replace('`', '\'');
		// Ampersand becomes a space rather than being dropped, so the words around it stay apart.
		Input = Input.replace('&', ' ');
		// strip remaining non-ASCII characters (combining accents) last
		Input = Input.replaceAll("[^\\p{ASCII}]", "");
		return Input;
	}

	/**
	 * The result, userType and userId keys are read outside any try, so if one is missing the
	 * JSONException reaches the caller and no LoginResult is returned.
	 */
	public static LoginResult toLoginResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		LoginResult login = new LoginResult();
		login.result = jsonObject.getInt("result");
		login.token = jsonObject.getString("result");
		login.userType = jsonObject.getInt("userType");
		login.userId = jsonObject.getString("userId");

		// Student entries and the teacher entry share this one list. When both are present the
		// teacher is added last, after all students.
		login.students = new ArrayList<Student>();
		// A failure anywhere in this block ends the student loop. Students added before the
		// failing entry stay in the list, and the failing one and those after it are dropped.
		try {
			JSONArray jsonStudents = jsonObject.getJSONArray("students");
			JSONObject object_json = null;
			Student student_info = null;
			for (int i = 0; i < jsonStudents.length(); i++) {
				object_json = jsonStudents.getJSONObject(i);
				student_info = new Student();
				student_info.id = object_json.getString("id");
				student_info.studentName = object_json.getString("name");
				student_info.className = object_json.getString("className");
				student_info.schoolName = object_json.getString("schoolName");
				student_info.currentTerm = object_json.getInt("currentTerm");
				student_info.currentYear = object_json.getInt("currentYear");
				student_info.schoolImage = object_json.getString("schoolImage");
				// Each optional key has its own try, so a missing schoolId, fb2Parent or avatar
				// leaves that field at its default and the student is still added.
				try {
					student_info.schoolId = object_json.getString("schoolId");
				} catch (Exception ex) {
				}
				try {
					// Only the integer 1 maps to true; 0 or any other number gives false.
					student_info.fb2Parent = object_json.getInt("fb2Parent") == 1 ? true
							: false;
				} catch (Exception ex) {
				}
				try {
					student_info.avatar = object_json.getString("avatar");
				} catch (Exception ex) {
				}
				// Students always get an empty class list here, so code reading lstClass does not
				// need a null check for student entries.
				student_info.lstClass = new ArrayList<DropDownModel>();
				login.students.add(student_info);
			}
		} catch (Exception ex) {
		}
		try {
			// A missing "teacher" object, or a missing required key inside it, skips the teacher
			// entry without affecting the students already parsed.
			JSONObject jsonTeacher = jsonObject.getJSONObject("teacher");

			Student student_info = new Student();
			student_info.id = jsonTeacher.getString("id");
			student_info.studentName = jsonTeacher.getString("name");
			student_info.className = jsonTeacher.getString("className");
			student_info.schoolName = jsonTeacher.getString("schoolName");
			student_info.currentTerm = jsonTeacher.getInt("currentTerm");
			student_info.currentYear = jsonTeacher.getInt("currentYear");

			try {
				student_info.allowSendSMS = jsonTeacher
						.getBoolean("allowSendSMS");
			} catch (Exception ex) {
			}

			try {
				student_info.schoolId = jsonTeacher.getString("schoolId");
			} catch (Exception ex) {
			}

			try {
				JSONArray jsonClassIds = jsonTeacher.getJSONArray("classIds");
				// The list is created before the loop, so a bad element leaves the ids read so far
				// in place. If "classIds" is absent the list is never assigned.
				student_info.classIds = new ArrayList<String>();
				for (int i = 0; i < jsonClassIds.length(); i++) {
					// Elements are stored via toString, so a numeric id such as 12 is kept as the
					// string "12".
					student_info.classIds.add(jsonClassIds.get(i).toString());
				}
			} catch (Exception ex) {

			}
			try {
				String jsonstring = jsonTeacher.getString("weekResult");
				// The weekResult value is read as a string and handed to Gson; any failure in
				// either step leaves weekResult unset.
				WeekResult weekResult = new Gson().fromJson(jsonstring,
						WeekResult.class);
				student_info.weekResult = weekResult;
			} catch (Exception ex) {

			}

			try {
				// Classes are collected into a local list and assigned only after the loop
				// finishes, so a bad element leaves the catch to install an empty list instead of
				// a partial one.
				ArrayList<DropDownModel> lstClass = new ArrayList<DropDownModel>();
				JSONArray jsonLstClass = jsonTeacher.getJSONArray("lstClass");
				JSONObject object_json = null;
				DropDownModel class_info = null;
				for (int i = 0; i < jsonLstClass.length(); i++) {
					object_json = jsonLstClass.getJSONObject(i);
					class_info = new DropDownModel();
					class_info.Id = object_json.getString("Id");
					class_info.Name = object_json.getString("Name");
					lstClass.add(class_info);
				}
				student_info.lstClass = lstClass;
			} catch (Exception ex) {
				// The teacher's class list ends up empty, never null, when "lstClass" is missing
				// or malformed.
				student_info.lstClass = new ArrayList<DropDownModel>();

			}

			login.students.add(student_info);

		} catch (Exception ex) {

		}
		return login;
	}

	public static ArrayList<Schedule> toScheduleResultJson(String json)
			throws JSONException {
		// Invalid JSON throws here, outside the try; only problems inside "ret" are swallowed by
		// the catch below.
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<Schedule> lstSchedules = new ArrayList<Schedule>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectChild = null;
			Schedule tempModel = null;
			// Each element of "ret" is one part holding a nested "lst" array. A missing "lst" in
			// any part ends parsing, and that part is not added.
			for (int i = 0; i < jsonArray.length(); i++) {
				tempModel = new Schedule();
				jsonObjectChild = jsonArray.getJSONObject(i);
				tempModel.part = jsonObjectChild.getInt("part");
				tempModel.schedulePart = new ArrayList<ScheduleInfo>();
				JSONArray jsonScheduleArray = jsonObjectChild
						.getJSONArray("lst");
				JSONObject objSchedule = null;
				ScheduleInfo tempScheduleModel = null;
				for (int j = 0; j < jsonScheduleArray.length(); j++) {
					objSchedule = jsonScheduleArray.getJSONObject(j);
					tempScheduleModel = new ScheduleInfo();
					tempScheduleModel.subjectName = objSchedule
							.getString("Id");
					tempScheduleModel.teacherName = objSchedule
							.getString("Name");
					tempModel.schedulePart.add(tempScheduleModel);
				}
				lstSchedules.add(tempModel);
			}
		} catch (Exception ex) {
		}

		return lstSchedules;
	}

	public static ArrayList<Absence> toAbsenceResultJson(String json)
			throws JSONException {
		// Same pattern as the other list parsers: the "ret" array is read in order, and the first
		// item missing any of DOW, Month, Year, Val, DayType or Day ends the list at that point.
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<Absence> lstAbsence = new ArrayList<Absence>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			Absence absenceModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				absenceModel = new Absence();
				jsonObjectItem = jsonArray.getJSONObject(i);
				absenceModel.DayOfWeek = jsonObjectItem.getInt("DOW");
				absenceModel.Month = jsonObjectItem.getInt("Month");
				absenceModel.Year = jsonObjectItem.getInt("Year");
				absenceModel.Absence = jsonObjectItem.getInt("Val");
				absenceModel.DayType = jsonObjectItem.getInt("DayType");
				absenceModel.Day = jsonObjectItem.getInt("Day");

				lstAbsence.add(absenceModel);
			}
		} catch (Exception ex) {
		}

		return lstAbsence;
	}

	public static ArrayList<Student> toStudentClassResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<Student> lstStudent = new ArrayList<Student>();
		try {
			// Every one of Name, Phone, Id and Index is required. A missing key drops that student
			// and all students after it.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			Student studentModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				studentModel = new Student();
				jsonObjectItem = jsonArray.getJSONObject(i);
				studentModel.studentName = jsonObjectItem.getString("Name");
				studentModel.studentPhone = jsonObjectItem.getString("Phone");
				studentModel.id = jsonObjectItem.getString("Id");
				studentModel.index = jsonObjectItem.getString("Index");

				lstStudent.add(studentModel);
			}
		} catch (Exception ex) {
		}

		return lstStudent;
	}

	public static ArrayList<SendingLog> toSendingLogResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<SendingLog> lstSendingLog = new ArrayList<SendingLog>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			SendingLog logModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				logModel = new SendingLog();
				jsonObjectItem = jsonArray.getJSONObject(i);
				logModel.id = jsonObjectItem.getString("Id");
				logModel.senderName = jsonObjectItem.getString("SenderName");
				logModel.dateSent = jsonObjectItem.getString("DateSent");
				logModel.ott = jsonObjectItem.getInt("OTTSuccessCount");
				logModel.normal = jsonObjectItem.getInt("SuccessCount");
				logModel.failed = jsonObjectItem.getInt("FailureCount");
				logModel.all = jsonObjectItem.getInt("AllCount");
				// IsSMSPending is optional and defaults to false when absent or not a boolean.
				try {
					logModel.isPending = jsonObjectItem
							.getBoolean("IsSMSPending");
				} catch (Exception emp) {
					logModel.isPending = false;
				}

				lstSendingLog.add(logModel);
			}
		} catch (Exception ex) {
		}

		return lstSendingLog;
	}

	public static ArrayList<ReviewMark> toReviewMarkResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<ReviewMark> lstReviewMark = new ArrayList<ReviewMark>();
		try {
			// The four review strings and ReviewType are all required for an item to be kept.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			ReviewMark reviewMarkModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				reviewMarkModel = new ReviewMark();
				jsonObjectItem = jsonArray.getJSONObject(i);
				reviewMarkModel.First = jsonObjectItem.getString("First");
				reviewMarkModel.Second = jsonObjectItem.getString("Second");
				reviewMarkModel.Third = jsonObjectItem.getString("Third");
				reviewMarkModel.Fourth = jsonObjectItem.getString("Fourth");
				reviewMarkModel.ReviewType = jsonObjectItem
						.getInt("ReviewType");

				lstReviewMark.add(reviewMarkModel);
			}
		} catch (Exception ex) {
		}

		return lstReviewMark;
	}

	public static ArrayList<Marks> toMarkResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<Marks> lstScore = new ArrayList<Marks>();
		try {
			// The HS1, HS2 and THIHK keys map onto fields of the same name.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			Marks scoreModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				scoreModel = new Marks();
				jsonObjectItem = jsonArray.getJSONObject(i);
				scoreModel.Id = jsonObjectItem.getString("Id");
				scoreModel.Name = jsonObjectItem.getString("Name");
				scoreModel.HS1 = jsonObjectItem.getString("HS1");
				scoreModel.HS2 = jsonObjectItem.getString("HS2");
				scoreModel.THIHK = jsonObjectItem.getString("THIHK");
				scoreModel.TBHK = jsonObjectItem.getString("THBK");

				lstScore.add(scoreModel);
			}
		} catch (Exception ex) {
		}

		return lstScore;
	}

	public static ArrayList<StudyResult> toStudyResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<StudyResult> lstResult = new ArrayList<StudyResult>();
		try {
			// Term is read as an int and the other scores are kept as strings, so formatting of
			// those values is left to the server.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			StudyResult resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new StudyResult();
				jsonObjectItem = jsonArray.getJSONObject(i);
				resultModel.Term = jsonObjectItem.getInt("Term");
				resultModel.HL = jsonObjectItem.getString("HL");
				resultModel.HK = jsonObjectItem.getString("HK");
				resultModel.DH = jsonObjectItem.getString("DH");
				resultModel.XH = jsonObjectItem.getString("XH");
				resultModel.TBM = jsonObjectItem.getString("DTBCM");

				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}

	/**
	 * A reply that is not valid JSON throws. A reply whose "ret" is missing or not an int returns
	 * 0.
	 */
	public static int getRetCode(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int available = 0;
		try {
			available = jsonObject.getInt("ret");
		} catch (Exception ex) {
		}

		return available;
	}

	/** True when the reply's "ret" is 1; a refusal or an unreadable reply (a failed request) is false. */
	public static boolean isSucceeded(String json) {
		try {
			// Because getRetCode falls back to 0, a list reply whose "ret" is an array also yields
			// false here.
			return getRetCode(json) == 1;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The detail entries need all eight keys. The two counters, SMSCount and Status, are ints and
	 * the rest are strings.
	 */
	public static ArrayList<DetailSmsLog> toDetailSmsLogJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		ArrayList<DetailSmsLog> lstDetail = new ArrayList<DetailSmsLog>();
		try {
			JSONArray jsonDetails = jsonObject.getJSONArray("ret");
			JSONObject object_json = null;
			DetailSmsLog detail_info = null;
			for (int i = 0; i < jsonDetails.length(); i++) {
				object_json = jsonDetails.getJSONObject(i);
				detail_info = new DetailSmsLog();
				detail_info.Type = object_json.getString("Type");
				detail_info.Name = object_json.getString("Name");
				detail_info.ErrorText = object_json.getString("ErrorText");
				detail_info.Message = object_json.getString("Message");
				detail_info.Phone = object_json.getString("Phone");
				detail_info.Department = object_json.getString("Department");
				detail_info.SMSCount = object_json.getInt("SMSCount");
				detail_info.Status = object_json.getInt("Status");

				lstDetail.add(detail_info);
			}
		} catch (Exception ex) {
		}

		return lstDetail;
	}

	public static ArrayList<Staff> toStaffResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<Staff> lstResult = new ArrayList<Staff>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			Staff resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new Staff();
				jsonObjectItem = jsonArray.getJSONObject(i);
				resultModel.id = jsonObjectItem.getString("Id");
				resultModel.name = jsonObjectItem.getString("FullName");
				resultModel.type = jsonObjectItem.getString("Type");
				resultModel.code = jsonObjectItem.getString("Code");
				resultModel.phone = jsonObjectItem.getString("MainMobiphoneNo");
				resultModel.depname = jsonObjectItem
						.getString("DepartmentName");
				resultModel.convId = jsonObjectItem
						.getString("LastConversationId");

				// UserType is optional for staff; an absent or non-int value is stored as 0.
				try {
					resultModel.userType = jsonObjectItem.getInt("UserType");
				} catch (Exception ex) {
					resultModel.userType = 0;
				}

				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}

	public static ArrayList<iClasses> toClassResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<iClasses> lstResult = new ArrayList<iClasses>();
		try {
			// Grade and StudentCount are read as ints, so a string value in either ends the list
			// at that class.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			iClasses resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new iClasses();
				jsonObjectItem = jsonArray.getJSONObject(i);
				resultModel.id = jsonObjectItem.getString("Id");
				resultModel.name = jsonObjectItem.getString("Name");
				resultModel.grade = jsonObjectItem.getInt("Grade");
				resultModel.studentCount = jsonObjectItem.getInt("StudentCount");
				resultModel.homeroomTeacher = jsonObjectItem.getString("HomeroomTeacher");
				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}

	public static ArrayList<ChatMessage> toChatMessageResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<ChatMessage> lstResult = new ArrayList<ChatMessage>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			ChatMessage resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new ChatMessage();
				jsonObjectItem = jsonArray.getJSONObject(i);

				resultModel.setId(jsonObjectItem.getString("id"));
				resultModel.setDate(jsonObjectItem.getString("dateCreated"));
				resultModel.setMessage(jsonObjectItem.getString("message"));
				// isMe of 1 marks the message as sent by the current user; any other number is
				// false.
				resultModel
						.setMe((jsonObjectItem.getInt("isMe") == 1) ? true
								: false);
				resultModel.setUserId(jsonObjectItem.getString("fromUserId"));
				resultModel.setFromUserName(jsonObjectItem.getString("fromUserName"));
				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}

	public static ArrayList<Conversation> toConversationResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<Conversation> lstResult = new ArrayList<Conversation>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			Conversation resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new Conversation();
				jsonObjectItem = jsonArray.getJSONObject(i);

				// Every conversation key, including the last-feedback message and date, is
				// required. An item lacking any of them ends the list.
				resultModel.id = jsonObjectItem.getString("id");
				resultModel.toUserId = jsonObjectItem.getString("toUserId");
				resultModel.firstContent = jsonObjectItem.getString("message");
				resultModel.lastContent = jsonObjectItem.getString("lastFeedBackMessage");
				resultModel.dateReceived = jsonObjectItem.getString("dateReceived");
				resultModel.fromUserId = jsonObjectItem.getString("fromUserId");
				resultModel.toUserName = jsonObjectItem.getString("toUserName");
				resultModel.fromUserName = jsonObjectItem.getString("fromUserName");
				resultModel.toUserType = jsonObjectItem.getInt("toUserType");
				resultModel.fromUserType = jsonObjectItem.getInt("fromUserType");
				resultModel.seens = jsonObjectItem.getInt("seens");
				resultModel.lastDate = jsonObjectItem.getString("lastFeedBackDate");
				
				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}

	public static Result toChangePassResult(String jsonString) throws JSONException{
		Result result = new Result();
		
		JSONObject jsonObject = new JSONObject(jsonString);
		// ret is required and a missing ret throws to the caller. The message is optional, and
		// without it mesage keeps its default.
		result.ret = jsonObject.getInt("ret");
		try{
			result.mesage = jsonObject.getString("message");
		}catch(Exception ex){}
		return result;
	}
	
	public static ArrayList<ResourceLanguage> toLanguageResult(String jsonString) throws JSONException{
		JSONObject jsonObject = new JSONObject(jsonString);
		ArrayList<ResourceLanguage> lstResult = new ArrayList<ResourceLanguage>();
		try {
			// Server keys are lowercase "key" and "value", copied onto the Key and Value fields.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			ResourceLanguage resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new ResourceLanguage();
				jsonObjectItem = jsonArray.getJSONObject(i);

				resultModel.Key = jsonObjectItem.getString("key");
				resultModel.Value = jsonObjectItem.getString("value");
				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}
	
	/**
	 * Returns the Value of the first stored entry whose Key equals key, else defaultString. With
	 * duplicate keys, the earliest entry wins.
	 */
	public static String GetResource(String key,String defaultString,Activity mActivity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
		
		// When nothing is stored under "LANGUAGES", the empty text goes to Gson, which yields no
		// list, and the check below then returns defaultString.
		String tempString = preferences.getString("LANGUAGES", "");
		Type lstInfoType = new TypeToken<ArrayList<ResourceLanguage>>() {
		}.getType();

		// The stored list is parsed again on every lookup, so each call costs a full parse plus a
		// linear scan.
		ArrayList<ResourceLanguage> lstinfo = new Gson().fromJson(tempString, lstInfoType);
		
		if(lstinfo == null) return defaultString;
		
		for(int i =0; i<lstinfo.size();i++){
			ResourceLanguage item = lstinfo.get(i);
			if(item.Key.equals(key)){
				return item.Value;
			}
		}
		return defaultString;
	}
	
	/**
	 * Same lookup as the Activity overload, but it takes the preferences directly, so it can be
	 * used where no Activity is at hand.
	 */
	public static String GetResource(String key,String defaultString,SharedPreferences preferences) {
		
		String tempString = preferences.getString("LANGUAGES", "");
		Type lstInfoType = new TypeToken<ArrayList<ResourceLanguage>>() {
		}.getType();

		ArrayList<ResourceLanguage> lstinfo = new Gson().fromJson(tempString, lstInfoType);
		
		if(lstinfo == null) return defaultString;
		
		for(int i =0; i<lstinfo.size();i++){
			ResourceLanguage item = lstinfo.get(i);
			if(item.Key.equals(key)){
				return item.Value;
			}
		}
		return defaultString;
	}
	
	public static ArrayList<SMS> toMessageResult(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<SMS> lstResult = new ArrayList<SMS>();
		try {
			// MessageId, Message, DateCreated, SenderTypeName and SendingType are required. IsRead
			// is optional.
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			SMS resultModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				resultModel = new SMS();
				jsonObjectItem = jsonArray.getJSONObject(i);
				resultModel.content = jsonObjectItem.getString("Message");
				resultModel.dateReceived = jsonObjectItem.getString("DateCreated");
				resultModel.senderTypeName = jsonObjectItem.getString("SenderTypeName");
				resultModel.id = jsonObjectItem.getString("MessageId");
				resultModel.senderType = jsonObjectItem.getInt("SendingType");
				try{
					// IsRead of 1 means read; any other number, or a missing key, leaves the
					// message unread.
					resultModel.isRead = (jsonObjectItem.getInt("IsRead") == 1) ? true : false;
				}catch(Exception e){resultModel.isRead = false;}
				
				lstResult.add(resultModel);
			}
		} catch (Exception ex) {
		}

		return lstResult;
	}

	/**
	 * Reuses SendingLog for media messages, filling id, content, title and dateSent instead of the
	 * counters set by toSendingLogResultJson.
	 */
	public static ArrayList<SendingLog> toMediaMessageResultJson(String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		ArrayList<SendingLog> lstSendingLog = new ArrayList<SendingLog>();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			JSONObject jsonObjectItem = null;
			SendingLog logModel = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				logModel = new SendingLog();
				jsonObjectItem = jsonArray.getJSONObject(i);
				logModel.id = jsonObjectItem.getString("Id");
				logModel.content = jsonObjectItem.getString("Content");
				logModel.title = jsonObjectItem.getString("Title");
				logModel.dateSent = jsonObjectItem.getString("DateCreated");
				try {
					// Here IsRead is read as a JSON boolean, not as 1/0 like toMessageResult, and
					// an absent or non-boolean value counts as unread.
					logModel.isRead = jsonObjectItem
							.getBoolean("IsRead");
				} catch (Exception emp) {
					logModel.isRead = false;
				}

				lstSendingLog.add(logModel);
			}
		} catch (Exception ex) {
		}

		return lstSendingLog;
	}
	

}
