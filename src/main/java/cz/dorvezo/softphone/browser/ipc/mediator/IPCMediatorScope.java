package cz.dorvezo.softphone.browser.ipc.mediator;

import android.content.Context;

import cz.dorvezo.libsoftphone.badge.BadgeAddress;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What one mediator serves: the web view's token, the use case, the capabilities and the badge
 * address the page's unread count goes to.
 */
public final class IPCMediatorScope {
	private final Context mContext;
	private final String mWebViewToken;
	private final ManagerUsecase mManagerUsecase;
	private final List<IPCCapability> mCapabilities;
	private final BadgeAddress mBadgeAddress;

	private IPCMediatorScope(Builder builder) {
		mContext = builder.mContext;
		mWebViewToken = builder.mWebViewToken;
		mManagerUsecase = builder.mManagerUsecase;
		mCapabilities = Collections.unmodifiableList(new ArrayList<>(builder.mCapabilities));
		mBadgeAddress = builder.mBadgeAddress;
	}

	public Context getContext() {
		return mContext;
	}

	public String getWebViewToken() {
		return mWebViewToken;
	}

	public ManagerUsecase getManagerUsecase() {
		return mManagerUsecase;
	}

	public Collection<IPCCapability> getIPCCapabilities() {
		return mCapabilities;
	}

	public BadgeAddress getBadgeAddress() {
		return mBadgeAddress;
	}

	public static final class Builder {
		private final Context mContext;
		private String mWebViewToken;
		private ManagerUsecase mManagerUsecase;
		private final List<IPCCapability> mCapabilities = new ArrayList<>();
		private BadgeAddress mBadgeAddress;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder withWebViewToken(String token) {
			mWebViewToken = token;
			return this;
		}

		public Builder withManagerUsecase(ManagerUsecase usecase) {
			mManagerUsecase = usecase;
			return this;
		}

		public Builder withIPCCapability(IPCCapability capability) {
			mCapabilities.add(capability);
			return this;
		}

		public Builder withBadgeAddress(BadgeAddress badgeAddress) {
			mBadgeAddress = badgeAddress;
			return this;
		}

		public IPCMediatorScope build() {
			return new IPCMediatorScope(this);
		}
	}
}
