package com.dalvifen.dictbox;

import dispatch.DispatchResult;
import dispatch.ResultDispatcher;

public final class ForwardingCallback implements ResultDispatcher.ResultCallback2 {
        public final ConsentManager.ConsentCallback listener;

        public ForwardingCallback(ConsentManager.ConsentCallback listener) {
            this.listener = listener;
        }

        @Override
        public final void onResult(DispatchResult result) {
            ConsentManager.notifyFailure(this.listener, result);
        }
    }
