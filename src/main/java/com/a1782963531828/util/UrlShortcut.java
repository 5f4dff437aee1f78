/*
 * Keeps a list of name and URL pairs as one JSON array string in a private SharedPreferences file,
 * and seeds it once from Config.DEFAULT_SHORTCUTS. Every public method reads the whole array
 * through getShortcutArray, edits it in memory and writes the whole string back. Because of this,
 * the positions returned by getShortcuts are the indexes deleteShortcut expects.
 */
package com.a1782963531828.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 快捷网址管理工具 
 * 
 * 功能：管理用户的URL 收藏和快捷访问
 * 
 * 封装步骤：  
 * 1、数据存储：使用JSON格式数组存储快捷网址
 * 2、持久化：SHAREDPREFERENCES 储存快捷网址数据
 * 3、默认快捷网址：首次运行时写入 Config.DEFAULT_SHORTCUTS
 * 4、提供保存网址、删除网址、获取列表
 * 
 * 注意事项： 
 * 1、首次使用时自动初始化默认快捷网址
 * 2、快捷网址以JSON 数组格式储存，格式: [["名称","URL"],...]
 * 3、删除时根据列表序号定位
 * 
 * 示例:
 * UrlShortcut manager = new UrlShortcut(context);
 * 		// 保存快捷网址
 * manager.saveShortcut("谷歌", "https://www.google.com");
 * 		// 获取列表 
 * List<String[]> shortcuts = manager.getShortcuts();
 * 		// 删除 
 * manager.deleteShortcut(0);
 * 
 */
public class UrlShortcut {
	private static final String PREF_NAME = "url_shortcuts";
	private static final String KEY_SHORTCUTS = "shortcuts";
	private static final String KEY_INITIALIZED = "initialized";
	
	private final Context context;
	private final SharedPreferences prefs;
	
	/**
	 * 构造函数
	 * 
	 */
	public UrlShortcut(Context context) {
		// The application context is kept so the instance does not hold on to an Activity.
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		initDefaultShortcuts();
	}
	
	/**
	 * 初始化 默认快捷网址 
	 * 首次 创建时写入默认列表
	 * 
	 */
	private void initDefaultShortcuts() {
		boolean initialized = prefs.getBoolean(KEY_INITIALIZED, false);
		// The initialized flag is saved in the same edit as the defaults, so seeding happens once;
		// deleting every entry later does not bring the defaults back.
		if (!initialized) {
			try {
				JSONArray arr = new JSONArray();
				for (String[] shortcut: Config.DEFAULT_SHORTCUTS) {
					JSONArray item = new JSONArray();
					item.put(shortcut[0]);
					item.put(shortcut[1]);
					arr.put(item);
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY_SHORTCUTS, arr.toString());
				editor.putBoolean(KEY_INITIALIZED, true);
				editor.apply();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 保存 快捷网址
	 * 
	 * @param name 网址名称（用于显示）
	 * @param url 网址地址
	 * 
	 */
	public void saveShortcut(String name, String url) {
		// New entries are appended at the end with no duplicate check, so saving the same pair
		// twice stores two entries.
		JSONArray arr = getShortcutArray();
		JSONArray item = new JSONArray();
		item.put(name);
		item.put(url);
		arr.put(item);
		prefs.edit().putString(KEY_SHORTCUTS, arr.toString()).apply();
	}
	
	/**
	 * 获取 快捷网址列表
	 * 
	 * @return 列表，每项为【名称，URL】的数组
	 * 
	 */
	public List<String[]> getShortcuts() {
		List<String[]> list = new ArrayList<String[]>();
		try {
			JSONArray arr = getShortcutArray();
			for (int i = 0; i < arr.length(); i++) {
				// An item that is not an array or has fewer than two values throws here and ends
				// the loop; items read before it are still returned.
				JSONArray item = arr.getJSONArray(i);
				list.add(new String[]{item.getString(0), item.getString(1)});
			}
		} catch (JSONException e) {
		}
		return list;
	}
	
	/**
	 * 删除 快捷网址
	 * 
	 * @param index 列表中的序号位置
	 * 
	 */
	public void deleteShortcut(int index) {
		try {
			JSONArray arr = getShortcutArray();
			if (index < 0 || index >= arr.length()) {
				return;
			}
			JSONArray newArr = new JSONArray();
			// Later entries shift down by one: deleting index 1 from [A, B, C] stores [A, C], and
			// C becomes index 1.
			for (int i = 0; i < arr.length(); i++) {
				if (i != index) {
					newArr.put(arr.get(i));
				}
			}
			prefs.edit().putString(KEY_SHORTCUTS, newArr.toString()).apply();
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 获取 JSON数组
	 *  
	 */
	private JSONArray getShortcutArray() {
		// A missing key reads as an empty list, and unparseable text also yields an empty array,
		// so the next save replaces the stored text.
		String json = prefs.getString(KEY_SHORTCUTS, "[]");
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			return new JSONArray();
		}
	} 
}
