/*
 * Adds press-and-hold voice recording to the chat screen. Touching the audio button starts the
 * recorder, a volume-polling timer and a one-second countdown thread; dragging up past a threshold
 * marks the take as cancelled, and lifting the finger ends it. The countdown thread posts ticks to
 * a main-thread handler, which shows the last ten seconds and forces a stop at sixty. The
 * recorder's completion callback, registered at start, sends only when audioValidate is true, so
 * each stop path sets or clears that flag before calling stopRecord. Sending converts the file
 * with AudioUtil.wav2amr on a worker thread, then creates and stores the message on the UI thread.
 */
package com.miveto.momo.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.Audio.AudioUtil;
import com.miveto.momo.core.Audio.RecordMeter;
import com.miveto.momo.core.Audio.player.MediaPlayerUtil;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.realms.MediaMetaDataHelper;
import com.miveto.momo.realms.MessageHelper;
import com.miveto.momo.utils.ScreenUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatBase_SendAudio extends ChatBase_Send {
	private LinearLayout layout_record_popup;
	private ImageView img_record_mic;
	private TextView tv_cutdown;
	private TextView tv_record_tips;
	private RecordMeter recordMeter;
	private String recordFile;
	private Timer timer;
	private Handler countdownHandler; // 处理计时消息，刷新倒计时
	/**
	 * Message codes sent from the countdown thread to countdownHandler.
	 */
	private static final int MSG_TICK = 2001;
	private static final int MSG_TIMEUP = 2002;
	private static final int TIMEUP = 60000; // 最长录音时间：一分钟
	/**
	 * Read by the countdown loop on its own thread; cleared by stopRecord and by the too-short
	 * path, which ends that loop at its next wake-up.
	 */
	private boolean isRecording = false;
	/**
	 * Set while the finger is dragged up; it keeps audioValidate false and stops mic animation
	 * updates.
	 */
	private boolean cancelRecord = false;
	private float downY; // 录音时按下的坐标
	private boolean audioValidate = false; // 语音有完整录制
	private int duration = 0;// 已录音秒数
	/**
	 * Each new take replaces this, so an older countdown thread sees it is no longer current and
	 * exits.
	 */
	private volatile Thread countdownThread; // 当前计时线程

	// 录音计时线程，每秒计数一次，到时发送 MSG_TIMEUP 后结束
	private Runnable countdownRunnable = new Runnable() {
		// Milliseconds between counted seconds.
		int sleep = 1000;

		// 线程运行
		public void run() {
			// Runs only while recording and while this thread is still the current one.
			while (isRecording == true && Thread.currentThread() == countdownThread) {
				try {
					Thread.sleep(sleep);
					// Checked again after sleeping so a thread replaced during the wait does not
					// add to the new take's duration.
					if (Thread.currentThread() != countdownThread)
						break;
					duration += 1;
					Message msg = new Message();
					// TIMEUP / 1000 is 60: durations 1 to 59 send MSG_TICK, and at 60 MSG_TIMEUP
					// is sent and the loop exits.
					if (duration < (TIMEUP / 1000)) {
						msg.what = MSG_TICK;
						countdownHandler.sendMessage(msg);
					} else {
						msg.what = MSG_TIMEUP;
						countdownHandler.sendMessage(msg);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		recordMeter = RecordMeter.getInstance();
		// 显示录音倒计时，时间到时停止录音
		countdownHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TICK:
					LogUtil.d(TAG, "" + duration);
					// For example, duration 52 gives 8; the digit replaces the mic once 10 or
					// fewer seconds remain.
					int cutdown = TIMEUP / 1000 - duration;
					if (cutdown <= 10 && cancelRecord == false) {
						img_record_mic.setVisibility(View.GONE);
						tv_cutdown.setVisibility(View.VISIBLE);
						tv_cutdown.setText("" + cutdown);
					}
					break;
				case MSG_TIMEUP:
					// Recording stops here; audioValidate is set first unless cancelling, so the
					// completion callback sends the recording.
					if (cancelRecord == false) {
						audioValidate = true;
					}
					stopRecord();
					// Must follow stopRecord, which hides the popup; this shows the time-up notice
					// again until the next release hides it.
					showRecordHint(2);
					break;
				}
			}
		};
	}

	@Override
	protected void initComponent() {
		super.initComponent();
		layout_record_popup = (LinearLayout) findViewById(R.id.layout_record_popup);
		img_record_mic = (ImageView) findViewById(R.id.img_record_mic);
		tv_cutdown = (TextView) findViewById(R.id.tv_cutdown);
		tv_record_tips = (TextView) findViewById(R.id.tv_record_tips);

	}

	@Override
	protected void bindEvent() {
		super.bindEvent();

		// 按住说话
		final int moveHeight = ScreenUtil.dip2px(context, 50);
		final int upHeight = ScreenUtil.dip2px(context, 30);
		btnAudio.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					voiceRecordBeginAction();
					break;
				case MotionEvent.ACTION_MOVE:
					float upy = event.getY();
					// Y grows downward, so a positive difference means the finger moved up.
					if (downY - upy > moveHeight) {
						cancelRecord = true;
						showRecordHint(-1); // 松开取消状态
					}
					if (downY - upy < upHeight) {
						cancelRecord = false;
						showRecordHint(1); // 恢复录音中提示
					}
					break;
				case MotionEvent.ACTION_UP:
					v.performClick();
					showRecordHint(0); // 隐藏录音提示
					voiceRecordEndAction();
					break;
				}
				// Consuming the gesture keeps MOVE and UP events coming to this listener.
				return true;
			}
		});

	}

	@Override
	protected void onPause() {
		// Clearing audioValidate before stopping makes the completion callback discard the take
		// when the screen is left.
		cancelRecord = true;
		audioValidate = false;
		stopRecord();
		super.onPause();
	}

	/**
	 * 显示录音提示
	 * 
	 * index: 
	 * 0: 隐藏录音提示并重置
	 * 1: 录音中(上滑取消)
	 * 2: 时间到时
	 * -1: 松开取消状态
	 */
	private void showRecordHint(int index) {
		switch (index) {
		case -1:
			img_record_mic.setImageResource(R.drawable.record_cancel);
			img_record_mic.setVisibility(View.VISIBLE);
			tv_cutdown.setVisibility(View.GONE);
			tv_record_tips.setText(R.string.record_up_to_del);
			break;
		case 0:
			layout_record_popup.setVisibility(View.GONE);
			img_record_mic.setImageResource(R.drawable.record_animate_01);
			img_record_mic.setVisibility(View.VISIBLE);
			tv_cutdown.setVisibility(View.GONE);
			tv_record_tips.setText(R.string.record_move_to_del);
			break;
		case 1:
			// With 10 or fewer seconds left, the countdown digit stays in place of the mic when
			// returning from the cancel state.
			if (TIMEUP / 1000 - duration > 10) {
				tv_cutdown.setVisibility(View.GONE);
				img_record_mic.setVisibility(View.VISIBLE);
			} else {
				tv_cutdown.setVisibility(View.VISIBLE);
				img_record_mic.setVisibility(View.GONE);
			}
			layout_record_popup.setVisibility(View.VISIBLE);
			tv_record_tips.setText(R.string.record_move_to_del);
			break;
		case 2:// 超过指定录音时间
			layout_record_popup.setVisibility(View.VISIBLE);
			img_record_mic.setImageResource(R.drawable.record_note);
			img_record_mic.setVisibility(View.VISIBLE);
			tv_cutdown.setVisibility(View.GONE);
			tv_record_tips.setText(R.string.record_timeup);
			break;
		// Any other index only shows the popup.
		default:
			layout_record_popup.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 开始录音，启动计时并初始化录音状态
	 */
	private void voiceRecordBeginAction() {
		// 设置采样频率及录音监听，录音完成后进入发送流程
		recordMeter.setAudioRate(8000);
		// Replaced on every start, so only the latest listener receives the finished file path.
		recordMeter.setRecordListener(new RecordMeter.RecordListener() {
			@Override
			public void onCompletion(String path) {
				LogUtil.d(TAG, "recordFile: " + path);
				recordFile = path;
				readyForSendAudio();
			}
		});
		// 开始录音
		recordMeter.startRecord();

		// 定时检测音量，刷新麦克风动画
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Runs on the Timer's own thread; checkVoiceRecordAveragePower moves the view update to
		// the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkVoiceRecordAveragePower();
			}
		}, 10, 166); // 延时 10 毫秒开始，每 166 毫秒检测一次

		// 初始化录音状态属性;
		audioValidate = false;
		// State is reset for the new take; duration restarts at 0 for the countdown.
		isRecording = true;
		cancelRecord = false;
		duration = 0;

		showRecordHint(1); // 显示录音提示

		countdownThread = new Thread(countdownRunnable);
		countdownThread.start();

	}

	/**
	 * 录音结束
	 */
	private void voiceRecordEndAction() {
		// duration counts only completed seconds, so 0 or 1 means release before the second tick.
		// The stop is delayed one second and skipped if the activity is gone or a new take has
		// started; audioValidate stays false, so nothing is sent.
		if (duration <= 1) {// 录音太短则不发送
			isRecording = false;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {// 执行延时后的动作。
					if (activityDestroyed() || isRecording)
						return;
					stopRecord();
					Toast.makeText(context, R.string.record_too_short, Toast.LENGTH_SHORT).show();
				}
			}, 1000);
			return;
		}

		// A cancelled take is still stopped, but it stays invalid and is discarded.
		if (cancelRecord == false) {
			audioValidate = true;
		}
		stopRecord();
	}

	/**
	 * 录音完成后校验并发送
	 */
	private void readyForSendAudio() {

		// Called from the recorder's completion callback; cancelled, too-short and paused takes
		// end here.
		if (audioValidate == false) {
			return;
		}

		if (checkIsBadPreSend()){
			return;
		}
		sendAudio();
	}

	/**
	 * 停止录音
	 */
	private void stopRecord() {

		if (recordMeter != null) {
			recordMeter.stopRecord();
		}

		// The null check lets this run more than once, since the timeout, release, pause and
		// delayed short-take paths can all reach it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		isRecording = false;

		showRecordHint(0); // 隐藏录音提示

		// An input of 0 falls in the lowest band and resets the mic image, unless the take is
		// cancelled.
		updateDisplay(0);
	}

	/**
	 * 检测录音音量并刷新显示
	 */
	private void checkVoiceRecordAveragePower() {
		// Runs on the Timer thread; only the view update is posted to the UI thread.
		if (recordMeter.isRecording()) {
			final double averagePower = recordMeter.averagePower();
			if (activityDestroyed())
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 10·log10 of the power: 10000 gives 40 dB. A power of 0 gives negative
					// infinity, which shows the first frame.
					float decibels = (float) (Math.log10(averagePower) * 10); // 计算分贝数
					updateDisplay(decibels);
				}
			});
		}
	}

	/**
	 * 按分贝数刷新麦克风动画
	 */
	private void updateDisplay(float decibels) {
		if (cancelRecord) { // 取消语音时不刷新动画
			return;
		}
		// Bands are 4 dB wide from 36 to 80, for example 50 dB shows frame 05 and anything above
		// 80 shows frame 13.
		if (decibels <= 36) {
			img_record_mic.setImageResource(R.drawable.record_animate_01);
		} else if (decibels <= 40) {
			img_record_mic.setImageResource(R.drawable.record_animate_02);
		} else if (decibels <= 44) {
			img_record_mic.setImageResource(R.drawable.record_animate_03);
		} else if (decibels <= 48) {
			img_record_mic.setImageResource(R.drawable.record_animate_04);
		} else if (decibels <= 52) {
			img_record_mic.setImageResource(R.drawable.record_animate_05);
		} else if (decibels <= 56) {
			img_record_mic.setImageResource(R.drawable.record_animate_06);
		} else if (decibels <= 60) {
			img_record_mic.setImageResource(R.drawable.record_animate_07);
		} else if (decibels <= 64) {
			img_record_mic.setImageResource(R.drawable.record_animate_08);
		} else if (decibels <= 68) {
			img_record_mic.setImageResource(R.drawable.record_animate_09);
		} else if (decibels <= 72) {
			img_record_mic.setImageResource(R.drawable.record_animate_10);
		} else if (decibels <= 76) {
			img_record_mic.setImageResource(R.drawable.record_animate_11);
		} else if (decibels <= 80) {
			img_record_mic.setImageResource(R.drawable.record_animate_12);
		} else {
			img_record_mic.setImageResource(R.drawable.record_animate_13);
		}
	}

	/********************* Audio Specific ****************************/

	private void sendAudio() {
		if (recipient == null)
			return;

		// getting metadata info

		double audioDuration = Math.round(MediaPlayerUtil.getDuration(recordFile) * 100.00) / 100.00;

		LogUtil.d(TAG, "audioDuration: " + audioDuration);

		JSONObject metaDataJSON = new JSONObject();
		try {
			metaDataJSON.put("audio_duration", audioDuration);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		final String metaDataString = metaDataJSON.toString();

		//wav to amr 
		final String amrPath = FileManager.createUniqueMessageAudioFilePath();
		//不要在UI Thread 转换格式 里面含有耗时 I/O 操作
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					AudioUtil.wav2amr(recordFile, amrPath);
					// Checked after the conversion, which can take a while, before touching the
					// activity.
					if (activityDestroyed())
						return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (realm == null)
								return;
					
							SendMessageHelper.sendAudioInFilePath(realm, amrPath, metaDataString, recipient, new SendMessageHelper.Callback() {
						
								@Override
								public void afterCreatedMessage(com.miveto.momo.realms.Message message) {
									LogUtil.d(TAG, "afterCreatedMessage: " + message.toString());
									// Sets the audio type, file path and metadata on the created
									// message in one transaction.
									realm.beginTransaction();
									message.realmSet$mediaType(com.miveto.momo.realms.Message.MessageMediaType.Audio.rawValue());
									message.realmSet$localAttachmentName(amrPath);
									message.realmSet$mediaMetaData(MediaMetaDataHelper.mediaMetaDataFromString(metaDataString, realm));
									realm.commitTransaction();

									// update collection view
									Handler handler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (activityDestroyed())
												return;
											updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
										}
									};
									// Refreshes the conversation 100 ms later, and only if the
									// activity is still alive.
									handler.sendEmptyMessageDelayed(0, 100);
								}
						
								@Override
								public void onCompletion(boolean success) {
									LogUtil.d(TAG, "sendAudio " + success);
									// afterSend runs whether or not sending succeeded.
									afterSend();
								}
						
								@Override
								public void onFailure(RequestError requestError) {
								}
							});
						}
					});

				} catch (Exception e){
					e.printStackTrace();
				}

			}
		});
		t.start();

	}

}
