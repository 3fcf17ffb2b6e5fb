/*
 * Singleton that runs login and logout operations and keeps a priority list of remote app actions.
 * Init stores the context and identify, builds the action list and creates the Handler that the
 * other methods depend on. Login and Logout create tasks and run them at once or through that
 * handler. Results arrive through notify_operation_result or AcceptRemoteOAuth, which look up the
 * task by its sequence number and hand it a Bundle. Handler messages later remove finished tasks,
 * report cancelled web flows and save downloaded action lists.
 */
package com.cyvolio.common.member3rd;

import static com.cyvolio.common.member3rd.XLKBaseType.OPERATIONTYPE.TT_LOGIN;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.httpclient.BaseHttpClient;
import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.member3rd.XLKBaseType.ActionElement;
import com.cyvolio.common.member3rd.XLKBaseType.Identify;
import com.cyvolio.common.member3rd.XLKBaseType.OPERATIONTYPE;
import com.cyvolio.common.member3rd.XLKBaseType.UserInfo;
import com.cyvolio.common.member3rd.operation.xlk_opt_base;
import com.cyvolio.common.member3rd.operation.xlk_opt_login;
import com.cyvolio.common.member3rd.operation.xlk_opt_logout;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XLPublishLoginKit {
  
  public class xlk_message_type{
    public final static int AM_XLK_HOLD_OPT=0x1000;
    public final static int AM_XLK_NOTIFY=0x1001;
    public final static int AM_XLK_DEL_OPT=0x1002;
    public final static int AM_XLK_WEB_FIN=0x1003;
    public final static int AM_XLK_DEAL_ACTION=0x1004;
  }
  
  /**
   * Eagerly created singleton; the constructor is private, so GetInstance is the only way to reach
   * it.
   */
  private static final XLPublishLoginKit xlk_instance
                =new XLPublishLoginKit();
  /**
   * Live operations keyed by sequence number. Every read and write goes through a synchronized
   * method, so callback threads and the handler thread work on one consistent map.
   */
  @SuppressLint("UseSparseArrays")
  private Map<Integer,xlk_opt_base> xlk_tasks
                =new HashMap<Integer,xlk_opt_base>();
  /**
   * Null until Init runs. While it is null, send_message runs handle_message directly on the
   * caller's thread instead of queuing.
   */
  private Handler handler = null;
  private UserInfo xlk_user;
  private List<ActionElement> xlk_action_list=new LinkedList<ActionElement>();
  private String client_peer_id;
  private Identify client_identify;
  private Context client_context=null;
  private String m_version="${version}.${svntag}";
  
  boolean xlk_inited = false;
  
  private XLPublishLoginKit(){}
  
  public static XLPublishLoginKit GetInstance(){
    return xlk_instance;
  }  
  
  /**
   * Succeeds only once, and only on a thread with a Looper, because the Handler created here binds
   * to that Looper and all queued messages are then handled on this thread. Later calls return
   * false until Uninit clears the flag.
   */
  public boolean Init(Context context,String peer_id,XLKBaseType.Identify identify){
    boolean relt_init = false;
    if (identify == null
        || identify.xbt_action.compareTo("com.demo.publish.login.resp.action") != 0) {
      if (!xlk_inited && Looper.myLooper() != null) {
        client_context = context;
        client_peer_id = peer_id;
        client_identify = identify;
        initRemoteActionList();
        xlk_user = new XLKBaseType.UserInfo();
        handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
            handle_message(msg);
          }
        };
        xlk_inited = true;
        relt_init = true;
      }
    }
    return relt_init;
  }
  
  /**
   * Only clears the flag. A following Init builds a new handler and merges the action list again,
   * while the current tasks and list entries stay in place.
   */
  public boolean Uninit(){
    boolean relt_uninit = false;
    if(xlk_inited){
      xlk_inited = false;
      relt_uninit = true;
    }
    return relt_uninit;
    
  }
  
  /**
   * Reuses a pending login. check_opt_action returns its sequence number, or 0 when there is none,
   * and that task is told to reach the remote app again instead of starting a second login.
   * Otherwise a new task is created, set up and committed.
   */
  public int Login(XLKOperationListener listener,Object client_data){
  
    int sequeue=check_opt_action(TT_LOGIN);
    if(sequeue!=0){
      xlk_opt_login opt=(xlk_opt_login)find_opt(sequeue);
      if(opt!=null){
        opt.tryToConnectRemoteApp(true);
        return opt.get_seq_num();
      }          
    }
    xlk_opt_login opt= new xlk_opt_login(this);
    opt.init_task();
    opt.set_user_data(client_data);
    opt.attach_listener(listener);
    sequeue=commit_opt(opt);
    return sequeue;

  }
  
  /**
   * Unlike Login, this never reuses a pending task; each call builds and commits a new logout.
   */
  public int Logout(XLKOperationListener listener,Object client_data){
    
    xlk_opt_logout opt= new xlk_opt_logout(this);
    opt.init_task();
    opt.set_user_data(client_data);
    opt.attach_listener(listener);
    int sequeue=commit_opt(opt);
    return sequeue;

  }
  
  /**
   * Cancels the first task with this sequence number. Only a login whose deal type is "APP" leaves
   * the map here; any other cancelled task stays in the map.
   */
  public synchronized void CancleOpreation(int sequeue)
  {   
    Iterator<Map.Entry<Integer, xlk_opt_base>> iter  = xlk_tasks.entrySet().iterator();
    
    while(iter.hasNext())
    {
      Map.Entry<Integer, xlk_opt_base> entry_base= iter.next();
      xlk_opt_base opt_base = entry_base.getValue();
      if(opt_base.get_seq_num() == sequeue)
      {
        opt_base.cancel();
        if(opt_base.get_type() == TT_LOGIN)
        {
          if(opt_base.getDealType() !=null)
          {
            if(opt_base.getDealType().compareTo("APP") ==0)
            {//正在使用应用登录，从任务表中移除
              // Removing through the iterator keeps the loop from failing with
              // ConcurrentModificationException.
              iter.remove();
            }
          }
        }
        break;
      }
    }
  }
  
  public String getVersion(){
      return m_version;
  }
  
  public UserInfo GetUser(){
    return xlk_user;
  }
  
  private BaseHttpClient m_httpclient=null;
  public void SetHttpClient(BaseHttpClient httpclient){
    m_httpclient=httpclient;
  }
  public BaseHttpClient GetHttpClient(){
    // Falls back to a lazily created AsyncHttpClient when no client was set through SetHttpClient.
    if(m_httpclient==null){
      m_httpclient=new AsyncHttpClient(); 
    }
    return m_httpclient;
  }
  
  public boolean isInited(){
    return xlk_inited;
  }
  
  public void notify_listener(xlk_opt_base opt,Bundle bundle){
    opt.fire_listener(bundle);
  }
  
  /**
   * Routes an operation's result Bundle to the task registered under tid; an unknown tid is
   * ignored.
   */
  public void notify_operation_result(int tid,Bundle bundle){
    
    xlk_opt_base opt=get_opt(tid);
    if(opt!=null){
      opt.on_opreate_relt(bundle);
    }
    
  }
  
  public Context get_context(){
    return client_context;
  }
  
  public Identify get_client_id(){
    return client_identify;
  }
  
  public void post_message(Message msg){
    send_message(msg);
  }
  
  public List<ActionElement> getRemoteActionList(){
    return xlk_action_list;
  }
  
  /**
   * Returns the sequence number of the first task of type tt in HashMap iteration order, or 0 when
   * there is none, so callers read 0 as "no task". If several tasks share a type, which one is
   * returned is not fixed.
   */
  public synchronized int check_opt_action(OPERATIONTYPE tt){
    int relt=0;
    Collection<xlk_opt_base> c = xlk_tasks.values(); 
    Iterator<xlk_opt_base> it = c.iterator();
    xlk_opt_base opt_base;
    while(it.hasNext()) {
        opt_base=it.next();
        if(opt_base.get_type()==tt){
          relt=opt_base.get_seq_num();
          break;
        }
    }         
    return relt;
  }
  
  public synchronized void add_opt(xlk_opt_base opt){
    xlk_tasks.put(opt.get_seq_num(), opt);
  }
  
  public synchronized xlk_opt_base get_opt(int sque){
    return xlk_tasks.get(sque);
  }
  private synchronized xlk_opt_base find_opt(int seq){
    return xlk_tasks.get(seq);
  }
  /**
   * With no Looper on the calling thread, the task goes to the handler and runs on Init's thread,
   * or runs inline if there is no handler. Otherwise it runs at once on the caller's thread.
   */
  private void deal_opreation(xlk_opt_base opt){
    if(Looper.myLooper()==null){
      send_message(obtain_message(xlk_message_type.AM_XLK_HOLD_OPT,opt));
    }else{
      opt.execute();
    }
    
  }
  
  @SuppressLint("UseValueOf")
  private boolean dealRemoteActionList(String actionList) {
    boolean relt=false;
    if(!TextUtils.isEmpty(actionList))
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        // Rejecting DOCTYPE declarations stops entity declarations in the downloaded or saved XML.
        // A parser without this feature keeps its default settings.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // 解析器不支持该特性时沿用默认设置
      }
      try {
        DocumentBuilder builder = factory.newDocumentBuilder();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(actionList.getBytes("UTF-8"));
        Document dom = builder.parse(inputStream);
        // Collects action elements at any depth under the root; each one carries name, app and
        // priority attributes.
        NodeList items = dom.getDocumentElement().getElementsByTagName("action");
        int iSize = items.getLength();
        for (int i = 0; i < iSize; i++)
        {
          Element actionNode = (Element)items.item(i);
          String actionName = actionNode.getAttribute("name");
          String appName = actionNode.getAttribute("app");
          int actionPriority;
          try {
            // A missing or non-numeric priority skips only this entry. For example,
            // priority="high" is dropped while later actions still load; out-of-range numbers are
            // clamped by ActionElement.
            actionPriority = new Integer(actionNode.getAttribute("priority"));
          } catch (NumberFormatException e) {
            e.printStackTrace();
            continue;
          }
          // Entries with an empty name are skipped. An entry whose name is already known updates
          // that entry through add_action.
          if(!TextUtils.isEmpty(actionName))
          {
            add_action(new ActionElement(actionName,appName,actionPriority));
          }
          
        }      
      } catch (Exception e) {
        // Any other failure stops the parse but keeps the entries already merged.
        e.printStackTrace();
      }
    }
    return relt;
  }
  private  boolean saveRemoteActionList(String actionList) {
    // Stored in private preferences; commit writes synchronously, on the handler thread when
    // called from handle_message.
    SharedPreferences sharedPreferences = get_context().getSharedPreferences("XLRemoteAction", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("XLRemoteActionList", actionList);
    editor.commit();
    return true;
  }
  
  /**
   * Returns an empty string when nothing was saved, which dealRemoteActionList skips.
   */
  private String getLocalActionList() {
    return get_context().getSharedPreferences("XLRemoteAction", Context.MODE_PRIVATE)
           .getString("XLRemoteActionList","");
  }
  
  /**
   * The three built-in entries go in first, so same-named entries from the saved list overwrite
   * their app and priority. The list fetched over HTTP is not parsed here: onSuccess posts it as
   * AM_XLK_DEAL_ACTION, which only saves it, and it is merged the next time this method reads the
   * saved copy.
   */
  private void initRemoteActionList(){
    add_action(new ActionElement("com.cyvolio.publish.shoulei.oauth.action","手机迅雷",1000));
    add_action(new ActionElement("com.cyvolio.publish.yunbo.oauth.action","迅雷云播",999));
    add_action(new ActionElement("com.cyvolio.publish.kankan.oauth.action","迅雷看看",998));
    dealRemoteActionList(getLocalActionList());
    String actionListUrl = "https://developer.open-api-auth.example/XLRemoteAction.xml";
    GetHttpClient().get(get_context(),actionListUrl, null, new BaseHttpClientListener(){

      @Override
      public void onSuccess(int responseCode, Header[] headers, byte[] binaryData) {
        try
        {
          String result = new String(binaryData, "UTF-8");
          if(result != null) 
          {
            Message msg = obtain_message(xlk_message_type.AM_XLK_DEAL_ACTION, result);
            send_message(msg);
          }          
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }   
      }

      @Override
      public void onFailure(Throwable error, byte[] content) {
        error.printStackTrace();        
      }
    });    
  }
  
  
  /**
   * Runs on Init's thread when queued through the handler, or on the caller's thread when the
   * handler is null. Task bundles carry the sequence number under the key "xlk_opt_sque".
   */
  private void handle_message(Message msg) {
    switch(msg.what){
    
    case xlk_message_type.AM_XLK_HOLD_OPT:
      xlk_opt_base opt=(xlk_opt_base)msg.obj;
      opt.execute();
    break;
    
    case xlk_message_type.AM_XLK_DEL_OPT:
      Bundle token_bundle=(Bundle)msg.obj;
      remove_opt(token_bundle.getInt( "xlk_opt_sque"));                 
      break;
      
    case xlk_message_type.AM_XLK_WEB_FIN:
      Bundle fin_bundle=(Bundle)msg.obj;
      xlk_opt_base new_opt=get_opt(fin_bundle.getInt("xlk_opt_sque"));
      if(new_opt!=null){
        Bundle bundle = new Bundle();
      
        bundle.putString("opreation", new_opt.get_desc_string());
        // When the web flow ends and the task still exists, the listener is told OAUTH_CANCLE
        // (0x401) along with the task's description.
        bundle.putInt("error_code", XLKBaseType.ErrorCode.OAUTH_CANCLE);
      
        notify_listener(new_opt,bundle);
      }
      // Removes the sequence number whether or not the task was found.
      remove_opt(fin_bundle.getInt("xlk_opt_sque"));
    break;
    
    case xlk_message_type.AM_XLK_DEAL_ACTION:
      String actionList=(String)msg.obj;
      saveRemoteActionList(actionList);
    break;
    
    case xlk_message_type.AM_XLK_NOTIFY:
    break;
    
    default:
    break;
    }
    
  }
  
  /**
   * A non-null handler queues the message to Init's thread, and handle_message then runs there
   * later. Without a handler the message is handled at once, on the caller's thread.
   */
  protected void send_message(Message msg){
    if(handler!=null){
      handler.sendMessage(msg);
    }else{
      handle_message(msg);
    }
    
  }
  
  /**
   * Fills what and obj the same way whether the message comes from the handler's pool or from
   * Message.obtain.
   */
  protected Message obtain_message(int t,Object content) {
    Message msg;
    if(handler!=null){
      msg=handler.obtainMessage(t,content);
    }else{
      msg=Message.obtain();
      msg.what=t;msg.obj=content;
    }
    return msg;
  }
  
  /**
   * Returns the sequence number at once, even when execution was deferred to the handler.
   */
  private int commit_opt(xlk_opt_base opt){
    deal_opreation(opt);
    return opt.get_seq_num();
  }
  
  private synchronized void remove_opt(int sque){
    xlk_tasks.remove(sque);
  }
  
  /**
   * Searches the list by exact name. A match is updated in place and keeps its position; otherwise
   * the element is appended. The return value is true in both cases.
   */
  private boolean add_action(ActionElement element){

    boolean relt = true;
    int lSize=xlk_action_list.size();
    for(int i=0;i<lSize;i++)
    {
      ActionElement ele = xlk_action_list.get(i);
      if(ele.action_name.compareTo(element.action_name) == 0){
        ele.action_app = element.action_app;
        ele.action_priority = element.action_priority;
        return relt;
      }
    }
    
    xlk_action_list.add(element);
    return relt;
  }
  
  /**
   * Returns false for a null intent, missing extras, or an xlk_flag other than
   * xlk_resp_to_remote_app. Once the flag matches it returns true, even when no task has the
   * cookie. A missing xlk_cookie reads as 0, the value check_opt_action also uses for "no task".
   */
  public boolean AcceptRemoteOAuth(Intent intent){
    boolean dealed=false;
    if(intent==null)
      return dealed;
    
    Bundle bundle=intent.getExtras();
    if(bundle==null)
      return dealed;
    
    String flag=bundle.getString("xlk_flag");
    if(TextUtils.isEmpty(flag) || flag.compareTo("xlk_resp_to_remote_app")!=0)
      return dealed;
    
    int cookie = bundle.getInt("xlk_cookie");
    xlk_opt_base opt=get_opt(cookie);
    if(opt != null){
      opt.onRemoteOpreateRelt(bundle);
    }
    dealed = true;
    return dealed;

  }
}
