/*
 * A plain REST task rather than a payment one. It sends msg, key, operation_type and term_id, and
 * it passes a DRD50EmvInitData entity to the callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.DRD50EmvInitRequest;

public class DRD50EmvInitAsyncTask extends
            BaseRestAsyncTask<DRD50EmvInitData, DRD50EmvInitRequest> {

        /**
         * Payment setters such as setAmount remain the base class's no-ops here.
         */
        public DRD50EmvInitAsyncTask(Context context,
                RestResult answer) {
            super(context, DRD50EmvInitRequest.class, answer);
        }

        @Override
        protected void onPreExecute() {
        }

        public void setMsg(String msg){
            setParam("msg", msg);
        }
        
        public void setKey(String key){
            setParam("key", key);
        }
        
        /**
         * The method name and the parameter key differ: this writes operation_type.
         */
        public void setOperation(String operationType){
            setParam("operation_type", operationType);
        }
        
        public void setTermId(String termId){
            setParam("term_id", termId);
        }
        
    }
