/*
 * Search form whose three search buttons each read one text box and build a case-insensitive regex
 * query on one record field, escaping the input with searchActitity.escapeQueryValue. Each then
 * starts searchActitity with that query as the "json" extra, while a fourth button opens
 * comp_info_detial with an empty id.
 */
package elranix.fda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class search_in extends Fragment {
	public Context mycontext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Application context, used to build the Intents the buttons start.
		mycontext = getActivity().getApplication();
		rootView = inflater.inflate(R.layout.fragment_search, container,
				false);
		Button btn_search_name = rootView
				.findViewById(R.id.btn_search_name);
		btn_search_name.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ecomp_name = rootView.findViewById(R.id.comp_name);
				 comp_name = ecomp_name.getText().toString();
				Intent intent = new Intent(mycontext,
						searchActitity.class);
				// Same query shape as btn_search_all, so a search started here and one started
				// from the result screen match in the same way.
				String json = "{'单位名称':{$regex:'" + searchActitity.escapeQueryValue(comp_name)
						+ "',$options:'i'}}";
				intent.putExtra("json", json);
				startActivity(intent);
			}
		});
		Button btn_search_address = rootView
				.findViewById(R.id.btn_search_address);
		btn_search_address.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ecomp_address = rootView.findViewById(R.id.comp_address);
				comp_address = ecomp_address.getText().toString();
				Intent intent = new Intent(mycontext,
						searchActitity.class);
				String json = "{'注册地址':{$regex:'" + searchActitity.escapeQueryValue(comp_address)
						+ "',$options:'i'}}";
				intent.putExtra("json", json);
				startActivity(intent);
			}
		});
		Button btn_search_xkzh = rootView
				.findViewById(R.id.btn_search_xkzh);
		btn_search_xkzh.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText ecomp_xkzh = rootView.findViewById(R.id.comp_xkzh);
				comp_xkzh = ecomp_xkzh.getText().toString();
				Intent intent = new Intent(mycontext,
						searchActitity.class);
				String json = "{'许可证号':{$regex:'" + searchActitity.escapeQueryValue(comp_xkzh)
						+ "',$options:'i'}}";
				intent.putExtra("json", json);
				startActivity(intent);
			}
		});
		
		Button btn_add = rootView
				.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mycontext,
						comp_info_detial.class);
				// Passes an empty id under the same "id" key the result rows use for a record id.
				intent.putExtra("id", "");
				startActivity(intent);
				
			}
		});
		return rootView;
	}

	/**
	 * Set on each inflate; the listeners read it when pressed, so they use the view from the
	 * latest onCreateView.
	 */
	View rootView;
	/**
	 * Latest text read by each search button, written only inside the listeners.
	 */
	String comp_name;
	String comp_address;
	String comp_xkzh;
}
