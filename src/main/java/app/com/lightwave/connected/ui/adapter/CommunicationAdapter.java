package app.com.lightwave.connected.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.com.lightwave.connected.ui.activity.SmartControlActivity;

import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.models.Communication;

import java.util.ArrayList;
import java.util.List;

/**
 * Communications (dealer messages) of the current dealer: title and start of the text. Tapping a
 * row shows the whole communication.
 */
public class CommunicationAdapter extends BaseAdapter {

    private final SmartControlActivity activity;
    private final List<Communication> communications;

    public CommunicationAdapter(SmartControlActivity activity, List<Communication> communications) {
        this.activity = activity;
        this.communications = communications != null ? communications : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return communications.size();
    }

    @Override
    public Communication getItem(int position) {
        return communications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        if (convertView == null) {
            row = createRow(parent.getContext());
        } else {
            row = (RowViews) convertView.getTag();
        }

        final Communication communication = getItem(position);
        row.title.setText(communication.getTitle());
        String description = communication.getDescription();
        row.description.setText(description);
        row.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        row.root.setOnClickListener(v -> displayCommunicationDescription(activity, communication.getId()));

        return row.root;
    }

    /**
     * Fetches the communication and shows it: in a dialog, or in a web page when it links to one.
     */
    public void displayCommunicationDescription(final SmartControlActivity activity, final String communicationId) {
        if (activity == null || communicationId == null) {
            return;
        }
        activity.runOnUiThread(() ->
                MBAManager.getInstance().displayCommunication(communicationId, activity.getLayoutInflater(), activity));
    }

    private static final class RowViews {
        LinearLayout root;
        TextView title;
        TextView description;
    }

    private RowViews createRow(Context context) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        RowViews row = new RowViews();
        row.root = new LinearLayout(context);
        row.root.setOrientation(LinearLayout.VERTICAL);
        row.root.setPadding(padding, padding / 2, padding, padding / 2);
        row.root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        row.title = new TextView(context);
        row.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.title.setTypeface(Typeface.DEFAULT_BOLD);
        row.title.setSingleLine(true);
        row.title.setEllipsize(TextUtils.TruncateAt.END);
        row.root.addView(row.title);

        row.description = new TextView(context);
        row.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.description.setMaxLines(2);
        row.description.setEllipsize(TextUtils.TruncateAt.END);
        row.root.addView(row.description);

        row.root.setTag(row);
        return row;
    }
}
