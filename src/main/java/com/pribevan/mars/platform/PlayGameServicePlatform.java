/*
 * Connects the game to Google Play Games Services. It checks for and shows Play Games promotions,
 * initializes the Play Games SDK, and runs a sign-in chain that ends by passing a server auth
 * string to MarsPlatform.RequestSyncPGSData. SyncPGSData starts the chain: GoogleSignInClient
 * checks authentication and falls back to SignIn, and SignIn re-enters GoogleSignInClient once
 * authenticated so that RequestServerSideAccess can run. Failures are reported to the game through
 * MarsMain.SendMessage. Messages coming in from ExtendedPlatform are routed by id, through a
 * reflection table built in the constructor, to the MessageProcess held in the static Callback.
 */
package com.pribevan.mars.platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.promotion.GamesPromotions;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PlayGameServicePlatform {

	/**
	 * Message ids that key the handlers table. The promotion id is also the payload of extended
	 * message "104", which is sent when a promotion intent is available.
	 */
	public static String PGSPLATFORM_SUPPORT_PGS_MSG = "1";
	public static String PGSPLATFORM_SUPPORT_GAME_PROMOTION_MSG = "2";
	public interface MessageProcess{
		void doEventSupportPGS(String[] paramList);
		void doEventSupportGamePromotion(String[] paramList);
	}
	
	/**
	 * Set by the game before any message arrives. While it is null, both message handlers log an
	 * error and drop the message.
	 */
	public static MessageProcess Callback = null;
	private static PlayGameServicePlatform instance = null;

	/**
	 * Written only by the CheckGamesPromotionSupport callbacks. It stays false until a check
	 * returns a non-null intent, and a success with a null intent leaves it unchanged.
	 */
	public static boolean _isSupported;
	
	/**
	 * Maps each message id to a public method found by name. getMethod sees only public methods,
	 * so renaming either handler or making it non-public throws NoSuchMethodException here.
	 */
	private Map<String, Method> handlers = Collections.synchronizedMap(new HashMap<>());
	public PlayGameServicePlatform() {
        try {
            handlers.put(PGSPLATFORM_SUPPORT_PGS_MSG, this.getClass().getMethod("MsgSupportPGS", String[].class));
            handlers.put(PGSPLATFORM_SUPPORT_GAME_PROMOTION_MSG,  this.getClass().getMethod("MsgSupportGamePromotion", String[].class));

            // Every construction overwrites the shared PGSPassMessage hook. Because it sits after
            // the lookups in the same try block, a failed lookup leaves the hook uninstalled.
            ExtendedPlatform.PGSPassMessage = new ExtendedPlatform.PassMessage() {
				@Override
				public void DoPass(String _msg, String[] _param) {
					PlayGameServicePlatform.this.DoMessageProcess(_msg, _param);
				}
			};
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
	public static PlayGameServicePlatform Instance() {
		if (instance == null) {
			instance = new PlayGameServicePlatform();
		}
		return instance;
	}
	
	public static boolean IsSupported(){
		return _isSupported;
	}
	
	/**
	 * Asynchronous: the method returns at once, and _isSupported and the "104" message change only
	 * later, when the task completes.
	 */
	public static void CheckGamesPromotionSupport(){
		GamesPromotions.getClient(MarsMain.Instance().GetContext()).getPromotionIntent()
	      .addOnSuccessListener(
      			new OnSuccessListener<PendingIntent>() {
	          		@Override
	          		public void onSuccess(PendingIntent promotionIntent) {
	          			if(promotionIntent != null)
						{
							MarsMain.Instance().SendExtendMessage("104", new String[]{PGSPLATFORM_SUPPORT_GAME_PROMOTION_MSG});
							_isSupported = true;
						}
	          		}
      	    	}
		)
   		.addOnFailureListener( 
      			new OnFailureListener() {
	         		@Override
	          		public void onFailure(Exception e) {
		         		UjLog.LogErr("[GamesPromotions] onFailure : " + e.getMessage());
		         		_isSupported = false;
		        	}
     			}
  		);
	}
	public static void ShowGamesPromotions() {
        // Fetches a fresh promotion intent rather than reusing the one from
        // CheckGamesPromotionSupport. If no intent is returned, nothing is shown and nothing is
        // logged.
        GamesPromotions.getClient(MarsMain.Instance().GetContext()).getPromotionIntent()
            .addOnSuccessListener(
              new OnSuccessListener<PendingIntent>() {
                @Override
                public void onSuccess(PendingIntent promotionIntent) {
                  if (promotionIntent != null) {
                    try {
                      // Launched with request code 0 and no fill-in intent, so any result comes
                      // back through the activity's onActivityResult with code 0.
                      MarsMain.Instance().GetActivity().startIntentSenderForResult(promotionIntent.getIntentSender(), 0, null, 0, 50, 50);
                    } catch (IntentSender.SendIntentException e) {
                      // A launch failure is only printed; the game is not told.
                      e.printStackTrace();
                    }
                  } 
                }
              }
            )
            .addOnCanceledListener(
                new OnCanceledListener() {
                  @Override
                  public void onCanceled() {
                    UjLog.LogErr("[GamesPromotions] onCanceled");
                  }
                }
              )
            .addOnFailureListener(
                new OnFailureListener() {
                  @Override
                  public void onFailure(Exception e) {
                    UjLog.LogErr("[GamesPromotions] onFailure : " + e.getMessage());
                  }
                }
              );

    }
	
	public static void InitPGSSdk(){
		PlayGamesSdk.initialize(MarsMain.Instance().GetContext());
	}
	
	/**
	 * Entry point for syncing: it always goes through the singleton, so callbacks reach the same
	 * instance whose handlers were registered.
	 */
	public static void SyncPGSData(){
		PlayGameServicePlatform.Instance().GoogleSignInClient();
	}
	
	public void GoogleSignInClient(){
		Activity activity = MarsMain.Instance().GetActivity();
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
		gamesSignInClient.isAuthenticated().addOnCompleteListener(
				new OnCompleteListener<AuthenticationResult>() {
					@Override
					public void onComplete(Task<AuthenticationResult> task) {
						// A failed task counts as not signed in. The && evaluates getResult only
						// after isSuccessful, so getResult is never reached on a failed task.
						boolean isAuthenticated =
								(task.isSuccessful() && task.getResult().isAuthenticated());
						if(isAuthenticated){
							RequestServerSideAccess();
							
						}
						else{
							// Not signed in yet: start the interactive sign-in.
							UjLog.LogErr("[PlayGameServicePlatform] GoogleSignInClient onComplete not Authenticated : " + task.getException());
							SignIn();
						}
					}
				});
	}
	
	public void RequestServerSideAccess(){
		Activity activity = MarsMain.Instance().GetActivity(); 
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);

		String serverClientId = UjTools.GetStringResource("server_client_id");
		// false requests the server auth string without forcing a new refresh token.
		boolean forceRefreshToken = false;
		gamesSignInClient.requestServerSideAccess(
		    serverClientId,
		    forceRefreshToken).addOnCompleteListener(
				new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (task.isSuccessful()) {
							String serverAuthToken = task.getResult();
        					RequestSyncPGSData(serverAuthToken);
						} else {
							UjLog.LogErr("[PlayGameServicePlatform] GoogleSignInClient serverAuthToken error: " + task.getException());
							// Result code "2" on the sync-result message means the server auth
							// request failed; SignIn uses "1" when sign-in is declined or fails.
							MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_MSG_SYNC_PGS_DATA_RESULT, new String[]{"2"});
		            	}
		        	}
		    	}
		);
	}
	
	public void RequestSyncPGSData(String _serverAuthToken){
		MarsPlatform.RequestSyncPGSData(_serverAuthToken);
	}
	
	public void SignIn(){
		Activity activity = MarsMain.Instance().GetActivity(); 
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
		gamesSignInClient.signIn().addOnSuccessListener(
		      new OnSuccessListener<AuthenticationResult>() {
			        @Override
			        public void onSuccess(AuthenticationResult authenticationResult) {
			          if (authenticationResult.isAuthenticated()) {
			            // After an interactive sign-in, authentication is checked again instead of
			            // calling RequestServerSideAccess directly.
			            GoogleSignInClient();
			          } else {
			            UjLog.LogErr("[PlayGameServicePlatform] SignIn onComplete not Authenticated false");
			        	MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_MSG_SYNC_PGS_DATA_RESULT, new String[]{"1"});
			          }
		        }
      	    }
		).addOnFailureListener(
		      new OnFailureListener() {
			        @Override
			        public void onFailure(Exception e) {
			          // A sign-in that fails is not done either: the game hears "1" as for a declined one.
			          UjLog.LogErr("[PlayGameServicePlatform] SignIn onFailure : " + e.getMessage());
			          MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_MSG_SYNC_PGS_DATA_RESULT, new String[]{"1"});
			        }
		      }
		);
	}


	////////////////////////////////////////////////////////////////////////////////////
	public void DoMessageProcess(String _msgId, String[] _params){
		try {
            // An unknown id makes get return null, and the resulting NullPointerException is
            // caught and printed like any invocation error. The (Object) cast passes the array as
            // one argument; without it, {"a","b"} would be spread into two arguments and invoke
            // would throw IllegalArgumentException.
            handlers.get(_msgId).invoke(PlayGameServicePlatform.Instance(), (Object) _params);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Forwards the message parameters unchanged to Callback.doEventSupportPGS, or logs and returns
	 * when no callback is set.
	 */
	public void MsgSupportPGS(String[] params){
		MessageProcess listener = PlayGameServicePlatform.Callback;
		if(listener == null){
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for PlayGameServicePlatform.Callback doEventSupportPGS");
			return;
		}
		listener.doEventSupportPGS(params);
	}

	/**
	 * Same as MsgSupportPGS, but forwards to doEventSupportGamePromotion.
	 */
	public void MsgSupportGamePromotion(String[] params){
		MessageProcess listener = PlayGameServicePlatform.Callback;
		if(listener == null){
			UjLog.LogErr("[Interface not implement exception] Please implement an instance for PlayGameServicePlatform.Callback doEventSupportGamePromotion");
			return;
		}
		listener.doEventSupportGamePromotion(params);
	}
}
