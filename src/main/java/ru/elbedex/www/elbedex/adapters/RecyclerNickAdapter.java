/*
 * Lists nicknames in a RecyclerView using list_nick_horizontal_el rows, and reports a tapped row's
 * nick to the OnItemClickListener given at construction. The nick list is held by reference, so
 * whoever changes it must notify the adapter.
 */
package ru.elbedex.www.elbedex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.elbedex.www.elbedex.R;

public class RecyclerNickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  final ArrayList<String> mNickList;
  final Context mContext;
  private final OnItemClickListener listener;

  /**
   * Callback that receives the nick string of the row that was tapped.
   */
  public interface OnItemClickListener {
    void onItemClick(String nick);
  }

  public RecyclerNickAdapter(Context context, ArrayList<String> nickList, OnItemClickListener listener) {
    mContext = context;
    mNickList = nickList;
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(mContext).inflate(R.layout.list_nick_horizontal_el, parent, false);

    return new MyViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
    // The superclass forwards to the two-argument onBindViewHolder, so a payload update still
    // rebinds the whole row.
    super.onBindViewHolder(holder, position, payloads);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    String nick = getItem(position);
    // This cast holds because onCreateViewHolder only ever creates MyViewHolder.
    MyViewHolder newHolder = (MyViewHolder) holder;

    // The lambda captures the nick at bind time. Rebinding a recycled holder replaces the
    // listener, so a tap reports the row's current nick.
    newHolder.el.setOnClickListener(view -> listener.onItemClick(nick));
    newHolder.user_nick.setText(nick);
  }

  @Override
  public int getItemCount() {
    return mNickList.size();
  }

  String getItem(int position) {
    return mNickList.get(position);
  }

  static class MyViewHolder extends RecyclerView.ViewHolder {
    final TextView user_nick;
    final View el;

    MyViewHolder(View v) {
      super(v);
      user_nick = v.findViewById(R.id.nick);
      el = v.findViewById(R.id.el);
    }
  }
}
