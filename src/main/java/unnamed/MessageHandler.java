package unnamed;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

/**
 * Created with the no-argument Handler constructor, so it runs on the creating thread's Looper.
 * Codes other than 1 and 2 get the default handling.
 */
public final class MessageHandler extends Handler {
	final FragmentActivity activity;
	
	public MessageHandler(FragmentActivity activity1) {
		super();
		this.activity = activity1;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if(this.activity.f)
				this.activity.a(false);
			break;
		case 2:
			this.activity.b.j();
			this.activity.b.d();
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
