/*
 * Shows room members in a list, one row per member code with a profile image and a name. Each code
 * is looked up in three stages against the application's GlobalState. It is first matched against
 * the user's own profile, then resolved through a code-to-index map into the shared FirstLevel
 * list. Failing both, the row falls back to a default image and a name from a map supplied
 * separately.
 */
package com.dorsavan.relation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class RoomMemberListAdapter extends ArrayAdapter<String> {
	private Context mContext;
	private LayoutInflater mInflater;
	private Map<String, String> mMemberNameMap;
	private GlobalState mGlobalState;

	public RoomMemberListAdapter(Context context) {
		// Resource 0 is passed because getView inflates its own row layout.
		super(context, 0);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The application object must be a GlobalState, or this cast throws.
		mGlobalState = (GlobalState)mContext.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.room_drawer_list_item, parent, false);
			holder = new ViewHolder();
			holder.mProfileImage = (ImageView)convertView.findViewById(R.id.profile_image);
			holder.mName = (TextView)convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		String code = getItem(position);

		// The user's own code is checked first, so it shows the local profile even if the code
		// also appears in the first-level map.
		if(code.equals(mGlobalState.mMyProfile.mCode) == true) {
			Common.setProfileDefault(mGlobalState.mMyProfile.mSex, holder.mProfileImage);

			if (mGlobalState.mMyProfile.mProfileUrl != null && !mGlobalState.mMyProfile.mProfileUrl.isEmpty() ) {
				String url = StreamUtils.getContentUrl(code, mGlobalState.mMyProfile.mProfileUrl, true);
				ImageLoader.getInstance().displayImage(url, holder.mProfileImage);
			}

			holder.mName.setText(mGlobalState.mMyProfile.mName);

		} else if(mGlobalState.mFirstLevelMap.get(code) != null) {
			// The map yields an index into mFirstLevelList, not the FirstLevel itself.
			FirstLevel firstLevel = mGlobalState.mFirstLevelList.get(mGlobalState.mFirstLevelMap.get(code));

			Common.setProfileDefault(firstLevel.mSex, holder.mProfileImage);
			if (firstLevel.mProfileUrl != null && !firstLevel.mProfileUrl.isEmpty() ) {
				String url = StreamUtils.getContentUrl(code, firstLevel.mProfileUrl, true);
				ImageLoader.getInstance().displayImage(url, holder.mProfileImage);
			}

			holder.mName.setText(firstLevel.mName);
		} else {
			Common.setProfileDefault(Constants.SEX_MAN, holder.mProfileImage);
			// Requires setMemberNameMap to have been called first, or this line throws a
			// NullPointerException; an unknown code shows an empty name.
			holder.mName.setText(mMemberNameMap.get(code));
		}

		return convertView;
	}

	public void setMemberNameMap(Map<String, String> memberNameMap) {
		// Does not refresh the list; rows already shown keep their old names until rebound.
		mMemberNameMap = memberNameMap;
	}

	private class ViewHolder {
		ImageView mProfileImage;
		TextView mName;
	}
}
