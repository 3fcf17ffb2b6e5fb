/*
 * Callback base for login and logout results; both hooks do nothing and return false unless a
 * subclass overrides them.
 */
package com.cyvolio.common.member3rd;

public class XLKOperationListener {
  public boolean xlkOnLogin(int error_code,int token_seq,String error_desc,
                                 XLKBaseType.UserInfo user_info,Object user_data){
    return false;
  }
  
  public boolean xlkOnLogout(int error_code,int token_seq,String error_desc,
                             Object user_data) {
    return false;
  }
}
