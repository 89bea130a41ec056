/*
 * Shows a paged list of company records that match a query, and opens a record's detail screen
 * when a row is tapped. A query arrives as the "json" extra, or btn_search_all builds it from the
 * text box. In both cases it is URL-encoded twice and passed with table name, page and page size
 * to returnTBapi to form apiurl. showData then binds the list and starts getItem on a background
 * thread; getItem POSTs the query and hands the raw reply to handlerdata, which parses it on the
 * main thread and appends rows. Stopping a scroll at the end of the list raises currentPage and
 * fetches again.
 */
package elranix.fda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import api.TBapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class searchActitity extends Activity {
	public Context mycontext;
	private String url = "http://search.example/sns_new/userAction_table_search_new_ch.action";
	/**
	 * Request address for the next fetch, rebuilt before every getItem run; it is static, so all
	 * instances share one value.
	 */
	private static String apiurl;
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	public static SimpleAdapter adapter;
	/**
	 * onScroll sets these to the position just past the last visible row and to the row total;
	 * equal values mean the list is scrolled to its end.
	 */
	private int lastItem = 0;
	private int count = 0;
	private static int pageSize = 20;
	/**
	 * One per screen, so a new search screen starts at page 1. The scroll listener increments it
	 * for each further page, and btn_search_all resets it to 1.
	 */
	private int currentPage = 1;
	/**
	 * Filled in step, so the entry at each index of listpar names the value at the same index of
	 * listvalue.
	 */
	List listpar = new ArrayList();
	List listvalue = new ArrayList();
	/**
	 * Query text after double URL-encoding; getItem also writes it as the POST body.
	 */
	String json = "";
	ListView listview;
	View rootView;
	ImageAdapter imageadapter;
	public static ArrayList picture = new ArrayList();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mycontext = this.getApplication();
		Intent intent = this.getIntent();

		// The extra is read only while no query is set yet.
		if (json == "") {
			json = intent.getStringExtra("json");
		}
		try {
			// Encoded twice, so a reserved character goes through two rounds: a quote becomes %27,
			// then %2527.
			json = URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		EditText str = findViewById(R.id.text_str);
		str.getText().toString();
		listpar = new ArrayList();
		listvalue = new ArrayList();
		// The first load always asks for page 1; later pages come from currentPage in the scroll
		// listener.
		listpar.add("table_name");
		listpar.add("currentPage");
		listpar.add("pageSize");
		listpar.add("str_search");
		listvalue.add("comp_info");
		listvalue.add(1);
		listvalue.add(pageSize);
		listvalue.add(json);
		TBapi tbapi = new TBapi();
		apiurl = tbapi.returnTBapi(url, "", listpar, listvalue);
		// With no query nothing is fetched, and the list stays unbound until the search button is
		// pressed.
		if (json != "") {
			showData();
		}
		Button button_search = findViewById(R.id.btn_search);
		button_search.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_search_all();
			}
		});

	}

	/**
	 * Binds a new SimpleAdapter over the current list and registers the row binder and the scroll
	 * and click listeners. It then starts one getItem fetch, so apiurl and json must already be
	 * set for the wanted query and page.
	 */
	@SuppressWarnings("unchecked")
	public void showData() {

		listview = findViewById(R.id.listview);
		// The adapter wraps the current `list` object, and handlerdata appends to the list that was
		// current when the fetch began. If `list` is replaced, a new adapter must be built, as
		// btn_search_all does through this method.
		adapter = new SimpleAdapter(this.mycontext, list,
				R.layout.item_search, new String[] { "comp_name", "comp_pic",
						"comp_id", "comp_address" }, new int[] {
						R.id.comp_name, R.id.comp_pic, R.id.comp_id,
						R.id.comp_address });
		listview.setAdapter(adapter);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Only a Drawable is drawn here; returning false for anything else, including the
				// String kept in comp_pic, leaves the binding to SimpleAdapter.
				if ((view instanceof ImageView) & (data instanceof Drawable)) {
					ImageView iv = (ImageView) view;
					Drawable drawable = (Drawable) data;
					iv.setImageDrawable(drawable);
					return true;
				} else
					return false;
			}
		});

		listview.setOnScrollListener(onscroll);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The row's comp_id text is the record id handed to the detail screen; if the row
				// has no such view, the extra is null.
				Intent intent = new Intent(searchActitity.this.mycontext,
						comp_info_detial.class);
				TextView textview = view.findViewById(R.id.comp_id);
				String comp_id = null;

				if (textview != null && textview.getText() != null) {
					comp_id = textview.getText().toString();
				}
				intent.putExtra("id", comp_id);
				searchActitity.this.startActivity(intent);

			}

		});
		// Network I/O runs off the main thread, and results come back through handlerdata.
		Thread mThread = new Thread(getItem);
		mThread.start();
	}

	public AdapterView.OnItemClickListener onitem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Intent intent = new Intent(searchActitity.this.mycontext,
					comp_info_detial.class);
			TextView textview = view.findViewById(R.id.comp_id);
			String comp_id = null;
			if (textview != null && textview.getText() != null) {
				comp_id = textview.getText().toString();
			}
			intent.putExtra("id", comp_id);
			searchActitity.this.startActivity(intent);

		}

	};

	public AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Runs when scrolling stops with the last row in view. Example: with 20 rows loaded,
			// first visible 14 and 6 visible, lastItem is 20, which equals count 20, so page 2 is
			// requested.
			if (lastItem == count && scrollState == SCROLL_STATE_IDLE) {
				listpar = new ArrayList();
				listvalue = new ArrayList();
				currentPage += 1;
				listpar.add("table_name");
				listpar.add("currentPage");
				listpar.add("pageSize");
				listpar.add("str_search");
				listvalue = new ArrayList();
				listvalue.add("comp_info");
				listvalue.add(currentPage);
				listvalue.add(pageSize);
				listvalue.add(json);
				TBapi tbapi = new TBapi();
				apiurl = tbapi.returnTBapi(url, "", listpar, listvalue);
				Thread mThread = new Thread(getItem);
				mThread.start();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Runs on every scroll and only records positions for onScrollStateChanged.
			count = totalItemCount;
			lastItem = firstVisibleItem + visibleItemCount;
			Log.i("msg", lastItem + "=lastItem");
		}
	};

	@SuppressWarnings({ "deprecation", "unchecked" })
	Runnable getItem = new Runnable() {

		@Override
		public void run() {
			// The answer goes to the list shown when this fetch began, not to a newer search's.
			List<Map<String, Object>> target = list;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				URL myFileUrl = new URL(apiurl);

				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				// The query is written as the POST body; json was also passed to returnTBapi when
				// apiurl was built.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-type", "text/html");
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.setRequestProperty("contentType", "UTF-8");

				OutputStream os = conn.getOutputStream();
				// URLEncoder output is ASCII only, so the default charset of getBytes does not
				// change these bytes.
				os.write(json.getBytes());
				os.flush();
				InputStream is = conn.getInputStream();
				int len;
				byte buffer[] = new byte[1024];
				// Reads until end of stream, 1024 bytes at a time, so a reply of any length is
				// collected whole.
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}

				Message msg = new Message();
				Bundle bdata = new Bundle();
				String ss = new String(baos.toByteArray());
				bdata.putString("item", ss);
				msg.setData(bdata);
				// The target list travels in msg.obj, so the handler appends to it rather than to
				// whatever list is current when the message arrives.
				msg.obj = target;
				handlerdata.sendMessage(msg);

				is.close();
				baos.close();

			} catch (IOException e) {

				// On failure no message is sent, so the list keeps its rows and no retry is made.
				e.printStackTrace();
			}

		}

	};
	/**
	 * Created on the main thread, so handleMessage runs there and may update the adapter; the
	 * reply must parse as a JSON array of record objects.
	 */
	Handler handlerdata = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = new Bundle();
			data = msg.getData();
			String item = data.getString("item");
			try {
				JSONArray jsonarray = new JSONArray(item);
				for (int i = 0; i < jsonarray.length() - 1; i++) {
					Map map = new HashMap();
					// Each record's fields are copied under the keys the SimpleAdapter binds; a
					// missing or empty photo field becomes an empty string.
					JSONObject jsonObject2 = (JSONObject) jsonarray.opt(i);
					Object opic = jsonObject2.opt("门头");
					String pic = "";
					if (opic != null && !"".equals(opic)) {
						pic = opic.toString();
					}
					map.put("comp_name", jsonObject2.opt("单位名称"));
					map.put("comp_pic", pic);
					map.put("comp_id", jsonObject2.opt("_id"));
					map.put("comp_address", jsonObject2.opt("注册地址"));
					((List) msg.obj).add(map);
				}

				// A fresh ImageAdapter over picture is built on each reply and is not attached to
				// any view here.
				imageadapter = new ImageAdapter(mycontext, picture);
				imageadapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();

			}

			catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};
	
	/**
	 * Serves an ImageView filling its parent for each position, showing the Drawable at that index
	 * of picture; getCount reports Integer.MAX_VALUE and ids equal positions.
	 */
	public class ImageAdapter extends BaseAdapter {
		private ArrayList picture;
		private Context context;

		public ImageAdapter(ArrayList picture) {
			this.picture = picture;
		}

		public ImageAdapter(Context context, ArrayList picture) {
			super();
			this.context = context;
			this.picture = picture;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview = new ImageView(this.context);
			imageview.setImageDrawable((Drawable) picture.get(position));
			imageview.setScaleType(ImageView.ScaleType.FIT_XY);
			imageview.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			return imageview;
		}
	}
	/**
	 * Opens the URL and decodes its content stream as a Drawable; a malformed URL or an I/O error
	 * is printed and leaves the stream null.
	 */
	public static Drawable loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable d = Drawable.createFromStream(i, "src");
		return d;
	}

	/**
	 * Takes the clicked row view and does the same lookup as the list's item listener; the id
	 * extra is null when the view has no comp_id child.
	 */
	public void btn_click_item(View view) {
		Intent intent = new Intent(mycontext, comp_info_detial.class);
		TextView textview = view.findViewById(R.id.comp_id);
		String comp_id = null;

		if (textview != null && textview.getText() != null) {
			comp_id = textview.getText().toString();
		}
		intent.putExtra("id", comp_id);
		startActivity(intent);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientation branches are empty, so only the superclass reacts to the change.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		
		}
	}

	// 公司名称查询
	public void btn_search_all() {
		// A new list object: the adapter built by showData and the fetches started from it use
		// this list, while fetches already running still append to the old one.
		list = new ArrayList<Map<String, Object>>();
		EditText str = findViewById(R.id.text_str);
		String str_value = str.getText().toString();
		// Case-insensitive regex match on the company name field, with the input escaped so it
		// stays inside the quoted string.
		json = "{'单位名称':{$regex:'" + escapeQueryValue(str_value) + "',$options:'i'}}";

		try {
			json = URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		listpar = new ArrayList();
		listvalue = new ArrayList();
		currentPage = 1;
		listpar.add("table_name");
		listpar.add("currentPage");
		listpar.add("pageSize");
		listpar.add("str_search");
		listvalue.add("comp_info");
		listvalue.add(1);
		listvalue.add(pageSize);
		listvalue.add(json);
		TBapi tbapi = new TBapi();
		apiurl = tbapi.returnTBapi(url, "", listpar, listvalue);
		showData();

	}

	// 转义用户输入，使其不能跳出查询中单引号括起的字符串
	static String escapeQueryValue(String value) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again. Example: a\'b becomes a\\'b, then a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
