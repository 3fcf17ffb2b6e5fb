package com.cyvolio.miner.bean.Ubus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/*
*
Update user information 7
method=setAccount&id=123456&params{
"id":"123456",
"name":"demo_user"
}&jsonrpc=2.0
Response
result: Returns the result, true means success, false means failure
collection: return data
*  返回失败
*  {"result":false, "collection":["错误码", "描述信息"]}
*
*  返回成功
*  {"result":true, "collection":["0"]}
*/

public class UbusSetAccountCmd extends UbusBaseCmd {
    /**
     * The same instance is added to params, so setters called later still reach the request.
     */
    private FunctionParams functionParams = new FunctionParams();

    public class FunctionParams {
        @Expose
        @SerializedName("id")
        private String accountId;

        @Expose
        @SerializedName("name")
        private String accountName;

        void setAccountId(String id) { accountId = id; }

        void setAccountName(String name) { accountName = name; }
    }

    public void setParams() {
        super.setParams();

        params.add(functionParams);
    }

    public void setAccountId(String id) {
        functionParams.setAccountId(id);
    }

    public void setAccountName(String name) {
        functionParams.setAccountName(name);
    }
}
