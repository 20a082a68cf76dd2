/*
 * Binds each Port in the item list to a socket row showing its label, toggle, optional dimmer bar,
 * power text, adoption progress and device icon. getView recycles row views through a ViewHolder3
 * that remembers the last label, text color, text size and icon, so widgets are touched only when
 * a value changes. When a port has no reading, the row shows a connection, login, adoption or
 * search message; otherwise it shows the readings. Taps and dimmer drags go to listeners that map
 * the row back to its Port through items. replaceItems and sortItems keep items in RowComparator
 * order.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class SocketListAdapter extends ArrayAdapter {
	/**
	 * 0 shows rounded watts only; any other value shows watts, volts, amps and power factor
	 * together.
	 */
	public Integer viewMode = 0;
    /**
     * These colors are static, so they are reloaded from resources whenever an adapter is built
     * and are shared by every instance.
     */
    private static int darkBlueColor;
	private static int redColor;
	/**
	 * This is the same list object passed to the ArrayAdapter super constructor, and the listeners
	 * read rows from it by position, so it must stay in the order the rows are displayed.
	 */
	final ArrayList items;
	Comparator sorter;

    private final SocketListFragment controller;
	private final MainActivity activity;
    private View.OnClickListener clickListener;
	private final SeekBar.OnSeekBarChangeListener seekListener;
    
    public SocketListAdapter(MainActivity activity, SocketListFragment controller, ArrayList items, ListView deviceList) {
       super(activity, R.layout.socket_list_row, items);
       darkBlueColor = activity.getResources().getColor(R.color.darkblue);
       redColor = activity.getResources().getColor(R.color.red);
		this.controller = controller;
		this.activity = activity;
		this.items = items;
		this.clickListener = new SocketRowClickListener(this, deviceList, controller);
		this.seekListener = new DimmerSeekBarListener(this, deviceList, controller);
		this.sorter = new RowComparator(this);
    }

    /**
     * A null sorter leaves the items in their current order.
     */
    public final void sortItems() {
		if(this.sorter != null) {
			Collections.sort(this.items, this.sorter);
		}
	}

    /**
     * Refills the existing list instead of replacing it, so the reference held by the ArrayAdapter
     * and the listeners stays valid; the caller still has to trigger a redraw.
     */
    public final void replaceItems(ArrayList newItems) {
		this.items.clear();
		this.items.addAll(newItems);
		this.sortItems();
	}

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder3 holder;
		if(convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.socket_list_row, parent, false);
			holder = new ViewHolder3();
			holder.labelView = (TextView)convertView.findViewById(R.id.label);
			holder.powerView = (TextView)convertView.findViewById(R.id.power);
			holder.toggleButton = (ToggleButton)convertView.findViewById(R.id.toggle);
			holder.adoptionBar = (ProgressBar)convertView.findViewById(R.id.adoptionBar);
			holder.dimmerBar = (SeekBar)convertView.findViewById(R.id.dimmer);
			holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
			// Listeners are attached once per inflated view and resolve the row from the view when
			// they fire, so a recycled view needs no rebinding.
			holder.toggleButton.setOnClickListener(this.clickListener);
			holder.dimmerBar.setOnSeekBarChangeListener(this.seekListener);
			// Starting values are meant to miss the cache on the first bind, so every widget gets
			// written once.
			holder.textSize = -1;
			holder.textColor = -1;
			holder.labelCache = "XYZ..d";
			holder.lastLabel = "XYZ..ds$";
			holder.checked = null;
			holder.iconRes = -1;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder3)convertView.getTag();
		}

		Port port = (Port)this.items.get(position);
		MPowerDevice device = port.owner;
		int portNumber = port.portNumber;
		String label = port.getDisplayName();
		// The label is set only when it changes, which avoids re-laying out the text on every
		// refresh.
		if(!holder.lastLabel.equals(label)) {
			holder.labelView.setText(label);
			holder.lastLabel = label;
		}

		Double power = device.getSocketValue(portNumber, port.retryCount);
		if(power == null) {
			boolean showStatus = false;
			// The message is shown when the device is not in state 3, or is in state 3 with no
			// socket states after more than 3 retries; otherwise the row shows the toggle with
			// blank power text while it waits.
			if(device.connectionState == 3 && device.socketStates == null && device.retryCount > 3) {
				showStatus = true;
			} else if(device.connectionState != 3) {
				showStatus = true;
			}

			if(showStatus) {
				if(holder.toggleButton.getVisibility() == View.VISIBLE) {
					holder.toggleButton.setVisibility(View.GONE);
				}

				if(holder.dimmerBar.getVisibility() == View.VISIBLE) {
					holder.dimmerBar.setVisibility(View.GONE);
				}

				if(holder.powerView.getVisibility() == View.GONE) {
					holder.powerView.setVisibility(View.VISIBLE);
				}

				// State -1 shows the login message and state -2 the retry message, both in red;
				// other states show blue progress text.
				if(device.connectionState == -1) {
					holder.powerView.setText("Invalid login. Touch to continue");
					if(holder.textColor.intValue() != redColor) {
						holder.powerView.setTextColor(redColor);
						holder.textColor = redColor;
					}

					if(holder.textSize.intValue() != 15) {
						holder.powerView.setTextSize(15.0F);
						holder.textSize = 15;
					}

					if(holder.adoptionBar.getVisibility() == View.VISIBLE) {
						holder.adoptionBar.setVisibility(View.GONE);
					}
				} else {
					if(device.connectionState == -2) {
						holder.powerView.setText("Disconnected. Touch to retry");
						if(holder.textColor.intValue() != redColor) {
							holder.powerView.setTextColor(redColor);
							holder.textColor = redColor;
						}

						if(holder.textSize.intValue() != 15) {
							holder.powerView.setTextSize(15.0F);
							holder.textSize = 15;
						}

						if(holder.adoptionBar.getVisibility() == View.VISIBLE) {
							holder.adoptionBar.setVisibility(View.GONE);
						}
					} else {
						long now = System.currentTimeMillis();
						long elapsed = now - device.adoptedTime;
						// Adoption counts as in progress for 70 seconds after adoptedTime, and
						// only while the IP is still unknown.
						if(elapsed < 70000L && device.ip == null) {
							if(holder.textColor.intValue() != darkBlueColor) {
								holder.powerView.setTextColor(darkBlueColor);
								holder.textColor = darkBlueColor;
							}

							holder.powerView.setText("Finishing adoption");
							if(holder.textSize.intValue() != 15) {
								holder.powerView.setTextSize(15.0F);
								holder.textSize = 15;
							}

							if(holder.adoptionBar.getVisibility() == View.GONE) {
								holder.adoptionBar.setVisibility(View.VISIBLE);
							}

							// The bar shows the elapsed share of 70 seconds as a percent: 35000 ms
							// gives 50.
							holder.adoptionBar.setProgress((int)Math.round((double)elapsed * 100.0D / 70000.0D));
						} else {
							// After that window, a missing IP means the device is still being
							// searched for, and a known IP means a connection is being attempted.
							if(device.ip == null) {
								holder.powerView.setText("Searching...");
							} else {
								holder.powerView.setText("Connecting to " + device.ip);
							}

							if(holder.adoptionBar.getVisibility() == View.VISIBLE) {
								holder.adoptionBar.setVisibility(View.GONE);
							}

							if(holder.textColor.intValue() != darkBlueColor) {
								holder.powerView.setTextColor(darkBlueColor);
								holder.textColor = darkBlueColor;
							}

							if(holder.textSize.intValue() != 15) {
								holder.powerView.setTextSize(15.0F);
								holder.textSize = 15;
							}
						}
					}
				}
			} else {
				if(holder.toggleButton.getVisibility() == View.GONE) {
					holder.toggleButton.setVisibility(View.VISIBLE);
				}

				// A recycled row may still show another binding's adoption bar or dimmer.
				if(holder.adoptionBar.getVisibility() == View.VISIBLE) {
					holder.adoptionBar.setVisibility(View.GONE);
				}

				if(holder.dimmerBar.getVisibility() == View.VISIBLE) {
					holder.dimmerBar.setVisibility(View.GONE);
				}

				holder.powerView.setText("");
			}
		} else {
			if(holder.toggleButton.getVisibility() == View.GONE) {
				holder.toggleButton.setVisibility(View.VISIBLE);
			}

			if(holder.adoptionBar.getVisibility() == View.VISIBLE) {
				holder.adoptionBar.setVisibility(View.GONE);
			}

			// This path indexes socketStates and sockets by portNumber without a bounds check, so
			// a non-null reading relies on both arrays having an entry for the port.
			if(device.socketStates[portNumber].dimmerMode) {
				if(holder.dimmerBar.getVisibility() == View.GONE) {
					holder.dimmerBar.setVisibility(View.VISIBLE);
				}

				// The stored level is divided by ten to give the bar positions that
				// DimmerSeekBarListener multiplies back: level 55 shows as 5.
				holder.dimmerBar.setProgress(device.sockets[portNumber].dimmerValue / 10);
			} else if(holder.dimmerBar.getVisibility() == View.VISIBLE) {
				holder.dimmerBar.setVisibility(View.GONE);
			}

			if(holder.powerView.getVisibility() == View.GONE) {
				holder.powerView.setVisibility(View.VISIBLE);
			}

			if(holder.textColor.intValue() != darkBlueColor) {
				holder.powerView.setTextColor(darkBlueColor);
				holder.textColor = darkBlueColor;
			}

			if(holder.textSize.intValue() != 16) {
				holder.powerView.setTextSize(16.0F);
				holder.textSize = 16;
			}

			if(this.viewMode.intValue() == 0) {
				// Readings under one watt show as blank instead of "0 watts"; 12.6 shows as "13
				// watts".
				if(power.doubleValue() < 1.0D) {
					holder.powerView.setText("");
				} else {
					holder.powerView.setText(String.valueOf(Math.round(power.doubleValue())) + " watts");
				}
			} else {
				StringBuilder builder = new StringBuilder();
				// Indexes 0 to 3 are formatted as watts, volts, amps and power factor, and each
				// missing value is skipped, giving text such as "120W  230V  0.5A  PF:0.9".
				Double value = device.getSocketValue(portNumber, 0);
				if(value != null) {
					builder.append(String.format("%dW  ", new Object[]{Long.valueOf(Math.round(value.doubleValue()))}));
				}

				value = device.getSocketValue(portNumber, 1);
				if(value != null) {
					builder.append(String.format("%.0fV  ", new Object[]{value}));
				}

				value = device.getSocketValue(portNumber, 2);
				if(value != null) {
					builder.append(String.format("%.1fA  ", new Object[]{value}));
				}

				Double powerFactor = device.getSocketValue(portNumber, 3);
				if(powerFactor != null) {
					builder.append(String.format("PF:%.1f", new Object[]{powerFactor}));
				}

				holder.powerView.setText(builder.toString());
			}
		}

		boolean toggled = false;
		// A port number beyond the sockets array leaves the toggle unchecked instead of failing.
		if(device.sockets.length > portNumber) {
			toggled = device.sockets[portNumber].toggled;
		}

		// setChecked only changes the button's state and does not call the click listener, so this
		// does not send a toggle.
		if(holder.toggleButton.isChecked() != toggled) {
			holder.toggleButton.setChecked(toggled);
		}

		int iconRes = device.getIconRes();
		// The null check covers holders whose icon has never been cached.
		if(holder.iconRes == null || holder.iconRes.intValue() != iconRes) {
			holder.iconView.setImageResource(iconRes);
			holder.iconRes = iconRes;
		}

		return convertView;
    }

}
