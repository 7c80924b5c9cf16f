/*
 * Runs the app's user-related HTTP requests and reports each result to a caller's Handler as a
 * Message whose what code marks the outcome. Covered requests include registration, login,
 * third-party login, feedback, course, notice, journal and user info, students, the collected list
 * and password reset. Each public method can show a ProgressDialog (only after setProgressPrompt),
 * starts an async request through a NetClient shared by all instances, and in the callback parses
 * the body with Gson into a ResponseInfo wrapper. The callback then sends the message and
 * dismisses the dialog. Every failure callback sends 8 for a ServerException and 7 otherwise, with
 * the Throwable as obj.
 */
package com.obvarel.app.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.common.CommonUtils.StringUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.content.ClassInfo;
import com.obvarel.app.content.JournalInfo;
import com.obvarel.app.content.Notice;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.User;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.utils.json.GsonUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class UserEngine {

	/**
	 * Static, so every UserEngine uses the same client; the constructor creates it once and later
	 * instances only swap in their own context.
	 */
	private static NetClient netClient;

	/**
	 * Set to false by the constructor and set to true only by setProgressPrompt; no method sets it
	 * back to false, so a prompted instance shows a dialog for every later request.
	 */
	private boolean isShowProgressDialog;
	/**
	 * Holds the dialog currently showing, or null; the null check before each request stops a
	 * second dialog from stacking while one is still up.
	 */
	private ProgressDialog progressDialog;
	private String promptMessage;

	/**
	 * Used both as the dialog's owner and as the context handed to the shared NetClient.
	 */
	private Context context;

	/** 用户注册 */
	private static String regist_url = "https://app.example/server/server/user/register";
	/** 登录 */
	private static String login_url = "https://app.example/server/server/user/login";
	/** 反馈 */
	private static String feedback_url = "https://app.example/server/server/user/feedback";

	/** 获取用户信息和热度 */
	private static String getuser_url = "https://app.example/server/server/user/";

	/**
	 * When a client already exists, it is reused with this context rather than rebuilt, so its
	 * other state carries over between engines.
	 */
	public UserEngine(Context context) {
		this.context = context;
		isShowProgressDialog = false;
		if (netClient == null) {
			netClient = new NetClient(context);
		} else {
			netClient.setContext(context);
		}
	}

	/**
	 * Returns this so it can be chained before a request, e.g. new
	 * UserEngine(ctx).setProgressPrompt(text).login(...); promptMessage becomes the dialog's body
	 * text.
	 */
	public UserEngine setProgressPrompt(String prompt) {
		isShowProgressDialog = true;
		promptMessage = prompt;
		return this;
	}

	/**
	 * Nulling the field after dismiss lets the next request on this instance show a fresh dialog;
	 * each callback calls this after sending its message.
	 */
	private void cancelDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * 获取课程
	 * 
	 * @param handler
	 */
	public void getUserCourse(final Handler handler) {
		// With no logged-in user id, the method returns before any dialog or request, so the
		// handler receives no message at all.
		if (GloableParams.loginInfo == null
				|| GloableParams.loginInfo.UserId == null) {
			return;
		}
		// A dialog is shown unless one is still showing; cancelDialog dismisses it and clears
		// the field. It only appears when setProgressPrompt was called first and a context exists.
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		// The user id becomes a path segment, e.g. id "42" gives getuser_url + "42/course", ending
		// in user/42/course.
		String url = getuser_url + GloableParams.loginInfo.UserId + "/course";
		netClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Message.obtain takes a message from Android's pool instead of allocating one per
				// response.
				Message msg = Message.obtain();
				msg.what = 26;
				String msgStr = StringUtils.fromBytes(responseBody);
				// The anonymous TypeToken subclass captures the full generic type, which Gson
				// needs because List<ClassInfo> is erased at runtime.
				Type type = new TypeToken<ResponseInfo<List<ClassInfo>>>() {
				}.getType();
				ResponseInfo<List<ClassInfo>> responseResult = GsonUtil
						.fromJson(type, msgStr);
				// If parsing yields null or Data is null, obj stays null but what 26 is still
				// sent, so the handler must null-check obj.
				if (responseResult != null) {
					if (responseResult.Data != null)
						msg.obj = responseResult.Data;
				}
				// The message is sent before the dialog is dismissed, so the handler may react
				// while the dialog is still on screen.
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				// ServerException gets its own code (8) so the handler can tell a server-side
				// error from other failures (7), such as network errors.
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}
	/**
	 * 获取通知
	 * 
	 * @param handler
	 */
	public void getUserNotice(final Handler handler) {
		if (GloableParams.loginInfo == null
				|| GloableParams.loginInfo.UserId == null) {
			return;
		}
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		// Same flow as getUserCourse, but with the notice path and code 24, and the result parsed
		// as a list of Notice.
		String url = getuser_url + GloableParams.loginInfo.UserId + "/notice";
		netClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message msg = Message.obtain();
				msg.what = 24;
				String msgStr = StringUtils.fromBytes(responseBody);
				Type type = new TypeToken<ResponseInfo<List<Notice>>>() {
				}.getType();
				ResponseInfo<List<Notice>> responseResult = GsonUtil
						.fromJson(type, msgStr);
				if (responseResult != null) {
					if (responseResult.Data != null)
						msg.obj = responseResult.Data;
				}
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}
	/**
	 * 获取日志
	 * 
	 * @param handler
	 */
	public void getUserJournal(final Handler handler) {
		if (GloableParams.loginInfo == null
				|| GloableParams.loginInfo.UserId == null) {
			return;
		}
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		// Same flow as getUserCourse, but with the journal path and code 23, and the result parsed
		// as a list of JournalInfo.
		String url = getuser_url + GloableParams.loginInfo.UserId + "/journal";
		netClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message msg = Message.obtain();
				msg.what = 23;
				String msgStr = StringUtils.fromBytes(responseBody);
				Type type = new TypeToken<ResponseInfo<List<JournalInfo>>>() {
				}.getType();
				ResponseInfo<List<JournalInfo>> responseResult = GsonUtil
						.fromJson(type, msgStr);
				if (responseResult != null) {
					if (responseResult.Data != null)
						msg.obj = responseResult.Data;
				}
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * 获取用户信息和热度
	 * 
	 * @param handler
	 */
	public void getUserInfo(final Handler handler) {
		if (GloableParams.loginInfo == null
				|| GloableParams.loginInfo.UserId == null) {
			return;
		}
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		// The request goes to getuser_url as is; the user id checked above gates the call but is
		// not appended to the path.
		netClient.get(getuser_url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message msg = Message.obtain();
				msg.what = 21;
				String msgStr = StringUtils.fromBytes(responseBody);
				// Here Data is a single User rather than a list; it is delivered under code 21.
				Type type = new TypeToken<ResponseInfo<User>>() {
				}.getType();
				ResponseInfo<User> responseResult = GsonUtil.fromJson(type,
						msgStr);
				if (responseResult != null) {
					if (responseResult.Data != null)
						msg.obj = responseResult.Data;
				}
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * 注册
	 * 
	 * @param handler
	 * @param Email
	 * @param Alias
	 * @param Userkey
	 */
	public void regist(final Handler handler, String Email, String Alias,
			String Userkey) {
		// No login check here, since registration runs before a user id exists.
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("Email", Email);
		map.put("Alias", Alias);
		map.put("Userkey", Userkey);
		// The three fields are posted as a form map; how NetClient encodes them is up to its post
		// overload.
		netClient.post(regist_url, map, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message msg = Message.obtain();
				msg.what = 15;
				// The body is passed to the handler as a raw string under code 15, without any
				// parsing, so the handler interprets the server's reply itself.
				msg.obj = StringUtils.fromBytes(responseBody);
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * 登录
	 * 
	 * @param handler
	 * @param Email
	 * @param Nonce
	 * @param Pkey
	 */
	public void login(final Handler handler, String Email, String Nonce,
			String Pkey) {
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("Email", Email);
		map.put("Nonce", Nonce);
		map.put("Pkey", Pkey);
		netClient.post(login_url, map, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// This GsonUtil overload takes the raw bytes directly, unlike the info methods,
				// which first convert the body to a String.
				Type type = new TypeToken<ResponseInfo<LoginBackInfo>>() {
				}.getType();
				ResponseInfo<LoginBackInfo> responseResult = GsonUtil.fromJson(
						type, responseBody);
				Message msg = Message.obtain();
				// An unparsable body is reported as 8 with a null obj, so the handler sees the
				// same code as a ServerException but must not assume obj is a Throwable.
				msg.what = responseResult == null ? 8 : 14;
				msg.obj = responseResult == null ? null : responseResult.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * 第三方登录查询
	 * 
	 * @param handler
	 */
	public void thirdPartyLogin(final Handler handler,
			Map<String, Object> info) {
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		// Posts the caller's map unchanged to the same login endpoint and handles the reply
		// exactly like login, under code 14.
		netClient.post(login_url, info, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Type type = new TypeToken<ResponseInfo<LoginBackInfo>>() {
				}.getType();
				ResponseInfo<LoginBackInfo> responseResult = GsonUtil.fromJson(
						type, responseBody);
				Message msg = Message.obtain();
				msg.what = responseResult == null ? 8 : 14;
				msg.obj = responseResult == null ? null : responseResult.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * Sends the feedback text under the form key Content; the reply body is ignored.
	 */
	public void feedBack(final Handler handler, String content) {
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("Content", content);
		netClient.post(feedback_url, map, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException)
					msg.what = 8;
				else
					msg.what = 7;
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message msg = Message.obtain();
				// Success is signalled only by code 20, with no obj.
				msg.what = 20;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * 获取老师的所有学生
	 * 
	 * @param handler
	 */
	public void getMyStudents(final Handler handler) {
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}

		// Reads the login info from NcApplication rather than GloableParams, unlike the other
		// per-user requests.
		LoginBackInfo loginBack = NcApplication.getLoginInfo();
		if (loginBack != null) {
			// With UserId 42 this formats to the base URL followed by user/42/students.
			String url = String.format("%suser/%s/students", "https://app.example/server/server/",
					loginBack.UserId);
			netClient.get(url, null, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					Message msg = Message.obtain();
					if (error instanceof ServerException) {
						msg.what = 8;
					} else {
						msg.what = 7;
					}
					msg.obj = error;
					handler.sendMessage(msg);
					cancelDialog();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Message msg = Message.obtain();
					msg.what = 62;
					// The raw response bytes are handed over under code 62; decoding them is left
					// to the handler.
					msg.obj = responseBody;
					handler.sendMessage(msg);
					cancelDialog();
				}
			});
		} else {
			// Without login info, the dialog shown above is dismissed and no message is sent.
			cancelDialog();
		}
	}

	/**
	 * 获取收藏列表
	 * 
	 * @param handler
	 */
	public void getCollectedList(final Handler handler) {
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		// No user id is placed in this URL, and no login check is made before the request.
		String collected_url = "https://app.example/server/server/content/dao/collected";
		netClient.get(collected_url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException) {
					msg.what = 8;
				} else {
					msg.what = 7;
				}
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Type type = new TypeToken<ResponseInfo<List<FcdTopicInfo>>>() {
				}.getType();
				ResponseInfo<List<FcdTopicInfo>> responseResult = GsonUtil.fromJson(
						type, responseBody);
				Message msg = Message.obtain();
				msg.what = 35;
				// Delivers the parsed list under code 35, or null when the body cannot be parsed.
				msg.obj = responseResult == null ? null : responseResult.Data;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}

	/**
	 * 忘记密码
	 * @param handler
	 * @param email
	 */
	public void forgetPsw(final Handler handler, String email) {
		if (context != null && isShowProgressDialog && progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", promptMessage,
					true, true);
		}
		String resetpwd_url = "https://app.example/server/server/user/resetloginpwd";

		JsonObject body = new JsonObject();
		body.addProperty("Email", email);
		String json = body.toString();
		netClient.post(resetpwd_url, json, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Message msg = Message.obtain();
				if (error instanceof ServerException) {
					msg.what = 8;
				} else {
					msg.what = 7;
				}
				msg.obj = error;
				handler.sendMessage(msg);
				cancelDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Message msg = Message.obtain();
				// Success is signalled only by code 72, with no obj; the reply body is not read.
				msg.what = 72;
				handler.sendMessage(msg);
				cancelDialog();
			}
		});
	}
}
