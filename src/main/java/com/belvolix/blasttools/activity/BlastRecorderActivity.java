/*
 * Shows the blast records stored through LitePal and lets the user upload, inspect or delete them.
 * Every list refresh goes through setRecyclerView. It is called at creation, on a radio change, on
 * an EventBus NotifyDataChangedEvent, and after a delete, an upload or a generated record. Three
 * mode flags read in onCreate decide which records are listed and which upload path a row menu
 * offers: login-then-upload to HXGC, or upload through ServerApiDL optionally followed by
 * ChinaBlast. The ChinaBlast path may first look up outside codes. Each upload is an RxJava
 * Observer whose Disposable goes to addCompositeDisposable. It shows a loading dialog, saves an
 * uploaded flag on success and rebuilds the list.
 */
package com.belvolix.blasttools.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.ZHDialog.IDialog;
import com.belvolix.blasttools.activity.hxgc.ImageActivity;
import com.belvolix.blasttools.adapter.RecyclerViewDivider;
import com.belvolix.blasttools.dialogfragment.BaseDialogFragment;
import com.belvolix.blasttools.dialogfragment.BlastInfoInputDialog;
import com.belvolix.blasttools.dialogfragment.BlastProjectSelectDialog;
import com.belvolix.blasttools.dialogfragment.SingleSelectDialog;
import com.belvolix.blasttools.eventbus.NotifyDataChangedEvent;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.Personnel;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.protocol.ChinaBlastUtils;
import com.belvolix.blasttools.server.ExceptionEngine;
import com.belvolix.blasttools.server.SearchOutsideOrUidResult;
import com.belvolix.blasttools.server.ServerApiChinaBlast;
import com.belvolix.blasttools.server.ServerApiDL;
import com.belvolix.blasttools.server.hxgc.DataResult;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.toast.ToastUtils;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.LitePalUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

import sakura.bottommenulibrary.bottompopfragmentmenu.BottomMenuFragment;

public class BlastRecorderActivity extends BaseActivity
    implements RadioGroup.OnCheckedChangeListener {
  /**
   * Holds the record list; setRecyclerView gives it a brand-new adapter on every call, so the
   * scroll position resets on each refresh.
   */
  private RecyclerView recyclerView;
  /**
   * Captured once in onCreate. In the list filter, the status text and the row menu, the HXGC flag
   * is tested before the ChinaBlast flag, so HXGC mode wins when both are set. mNeedProjectStatus
   * only chooses which login call uploadRecorderToHXGC uses.
   */
  private boolean mHXGCConnectStatus, mNeedProjectStatus, mChinaBlastConnectStatus;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blast_recorder);
    setActionBar("爆破记录");
    // EventBus rejects a second registration of the same subscriber, hence the check before
    // registering.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    BleUtils.clearBleDevice();
    mHXGCConnectStatus = ConfigUtils.getHXGCConnectStatus();
    mNeedProjectStatus = ConfigUtils.getNeedProjectStatus();
    mChinaBlastConnectStatus = ConfigUtils.getChinaBlastConnectStatus();

    RadioGroup radioGroup = findViewById(R.id.radiogroup);
    radioGroup.setOnCheckedChangeListener(this);
    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(
        new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL));
    // The first fill uses whichever radio button the layout leaves checked.
    setRecyclerView();
  }

  /**
   * Builds one where clause by appending fragments to LitePalUtils. The first fragment selects
   * ownership. In HXGC mode it keeps records whose dkeyId differs from the empty string and whose
   * loginName is the current login. Otherwise it keeps records with empty dkeyId and loginName.
   * The radio choice may then add an upload-state filter.
   */
  private void setRecyclerView() {
    // The radio group is looked up again rather than stored, so this method also works when called
    // from dialog and Rx callbacks.
    RadioGroup radioGroup = findViewById(R.id.radiogroup);
    int id = radioGroup.getCheckedRadioButtonId();
    LitePalUtils litePalUtils = new LitePalUtils();

    if (mHXGCConnectStatus) {
      litePalUtils.addConditions("dkeyId != ? and loginName = ?",
          "", ConfigUtils.getLoginName());
    } else {
      litePalUtils.addConditions("dkeyId = ? and loginName = ?",
          "", "");
    }

    // "All" keeps only the ownership condition from above.
    if (id == R.id.all) {
      // no extra upload filter
    } else if (id == R.id.reported) {
      if (mHXGCConnectStatus) {
        litePalUtils.addConditions(" and uploadedHXGC = ?", "1");
      } else if (mChinaBlastConnectStatus) {
        // In ChinaBlast mode, "reported" means both platforms are done: uploaded and
        // uploadedChinaBlast must both be 1.
        litePalUtils.addConditions(" and uploaded = ? and uploadedChinaBlast = ?", "1", "1");
      } else {
        litePalUtils.addConditions(" and uploaded = ?", "1");
      }
    } else if (id == R.id.un_reported) {
      if (mHXGCConnectStatus) {
        litePalUtils.addConditions(" and uploadedHXGC = ?", "0");
      } else if (mChinaBlastConnectStatus) {
        // Unreported here means either platform is still missing. The parentheses keep the OR
        // inside the clause. Without them, "dkeyId = ? and loginName = ? and uploaded = ? or
        // uploadedChinaBlast = ?" would also match other users' records that have
        // uploadedChinaBlast 0.
        litePalUtils.addConditions(" and (uploaded = ? or uploadedChinaBlast = ?)", "0", "0");
      } else {
        litePalUtils.addConditions(" and uploaded = ?", "0");
      }
    }

    // Newest first by blastTime; the sort follows the database ordering of that stored column.
    List<BlastRecorder> blastRecorders = DataSupport
        .where(litePalUtils.getConditions())
        .order("blastTime desc")
        .find(BlastRecorder.class);
    // A raw CommonAdapter, so every item arrives as Object and is cast back to BlastRecorder in
    // each callback.
    CommonAdapter commonAdapter = new CommonAdapter(this,
        R.layout.activity_blast_recorder_item, blastRecorders) {
      @Override
      protected void convert(ViewHolder holder, Object o, int position) {
        BlastRecorder blastRecorder = (BlastRecorder) o;

        // Appends a coloured HTML status to the time. HXGC mode uses black for uploaded and red
        // for not uploaded. Otherwise it shows green when every required platform is done and the
        // verify message is empty or the success text, blue when done with any other verify
        // message, and red when not done.
        String blastTime = blastRecorder.getBlastTime();
        if (mHXGCConnectStatus) {
          if (blastRecorder.isUploadedHXGC()) {
            blastTime += "<font color = #000000><big><big> 已上报</big></big></font>";
          } else {
            blastTime += "<font color = #ff0000><big><big> 未上报</big></big></font>";
          }
        } else {
          // Reads the ChinaBlast setting from ConfigUtils again rather than from the field, so a
          // setting change shows here without recreating the activity.
          if (blastRecorder.isAllSystemUploaded(ConfigUtils.getChinaBlastConnectStatus())) {
            String result = blastRecorder.getUploadVerify();
            if (StringUtils.isEmpty(result) || "验证成功".equals(result)) {
              blastTime += "<font color = #008B45><big><big> 已上报</big></big></font>";
            } else {
              blastTime += "<font color = #0000FF><big><big> 已上报</big></big></font>";
            }
          } else {
            blastTime += "<font color = #ff0000><big><big> 未上报</big></big></font>";
          }
        }

        TextView textView = holder.getView(R.id.timeAndStatus);
        textView.setText(Html.fromHtml(blastTime));
        TextView blastInfoTextView = holder.getView(R.id.blastInfo);
        // The record's toString output is passed through Html.fromHtml, so any markup it contains
        // is rendered.
        blastInfoTextView.setText(Html.fromHtml(blastRecorder.toString()));

        // The blaster photo is shown only in HXGC mode. A null byte array falls back to the ic_man
        // drawable.
        if (mHXGCConnectStatus) {
          ImageView imageView = holder.getView(R.id.blastUserImage);
          byte[] img = blastRecorder.getBlastUserImage();
          if (img == null) {
            Glide.with(BlastRecorderActivity.this)
                .load(R.drawable.ic_man)
                .into(imageView);
          } else {
            Glide.with(BlastRecorderActivity.this)
                .load(img)
                .into(imageView);
          }
        } else {
          holder.getView(R.id.blastUserImage).setVisibility(View.GONE);
        }

        // Opens the full image only when photo bytes exist. Outside HXGC mode the view is GONE, so
        // this listener never fires there.
        holder.setOnClickListener(R.id.blastUserImage, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (isFastClick()) {
              return;
            }
            BlastRecorder blastRecorder = (BlastRecorder) o;
            byte[] img = blastRecorder.getBlastUserImage();
            if (img != null) {
              ImageActivity.actionStart(BlastRecorderActivity.this, img);
            }
          }
        });

        // A row tap offers a mode-dependent menu. The choice is dispatched by comparing the tapped
        // label text, so any label edited here must be edited identically in onItemClick.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (isFastClick()) {
              return;
            }
            List<String> menus = new ArrayList<>();
            menus.add("删除数据");
            if (mHXGCConnectStatus) {
              menus.add("上报数据");
            } else if (mChinaBlastConnectStatus) {
              menus.add("上报对接平台(所有)");
              menus.add("只上报丹灵");
              menus.add("只上报中爆网");
              menus.add("查看上报状态");
            } else {
              menus.add("上报丹灵");
            }
            menus.add("查看雷管信息");
            showBottomMenu(menus, new BottomMenuFragment.OnItemClickListener() {
              @Override
              public void onItemClick(TextView textView, int position) {
                if (isFastClick()) {
                  return;
                }
                String msg = textView.getText().toString();
                if ("查看雷管信息".equals(msg)) {
                  BlastRecorderDetInfoActivity
                      .actionStart(BlastRecorderActivity.this, ((BlastRecorder)o).getId());
                }else if("上报数据".equals(msg)){
                  BlastRecorder blastRecorder = (BlastRecorder) o;
                  uploadRecorderToHXGC(blastRecorder.getId());
                }else if("上报对接平台(所有)".equals(msg)){
                  BlastRecorder blastRecorder = (BlastRecorder) o;
                  uploadRecorder(blastRecorder.getId(), true);
                }else if("只上报丹灵".equals(msg) || "上报丹灵".equals(msg)){
                  BlastRecorder blastRecorder = (BlastRecorder) o;
                  uploadRecorder(blastRecorder.getId(), false);
                }else if("只上报中爆网".equals(msg)){
                  BlastRecorder blastRecorder = (BlastRecorder) o;
                  uploadRecorderForChinaBlastAttempt(blastRecorder.getId());
                }else if("查看上报状态".equals(msg)){
                  BlastRecorder blastRecorder = (BlastRecorder) o;
                  showUploadStatus(blastRecorder.getId());
                }else if("删除数据".equals(msg)){
                  // Deletion needs confirmation. The record is deleted directly and the list is
                  // rebuilt so the row disappears.
                  showAlert("确认删除该条爆破记录?",
                      "取消", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                          dialog.dismiss();
                        }
                      },
                      "确认", new IDialog.OnClickListener() {
                        @Override
                        public void onClick(IDialog dialog) {
                          dialog.dismiss();
                          BlastRecorder blastRecorder = (BlastRecorder) o;
                          blastRecorder.delete();
                          setRecyclerView();
                        }
                      });
                }
              }
            });
          }
        });
      }
    };

    recyclerView.setAdapter(commonAdapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_add, menu);
    return true;
  }

  /**
   * A fast repeated click is swallowed but still reported as handled. Adding reads the HXGC
   * setting live. HXGC mode goes straight to import. Otherwise at least one Personnel row must
   * exist. User type 1 then chooses between importing and generating from an offline project;
   * every other type imports directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (isFastClick()) {
      return true;
    }
    if (item.getItemId() == R.id.add) {
      if(ConfigUtils.getHXGCConnectStatus()) {
        BlastRecorderImportActivity.actionStart(this);
      } else {
        if (Personnel.getAllPersonnelCount() == 0) {
          ToastUtils.errorL("请设置爆破员");
          return true;
        }
        if (ConfigUtils.getUserType() == 1) {
          SingleSelectDialog.Builder(this).setTitle("添加爆破记录")
              .setMenus(new String[] {"从起爆器中导入", "从爆破工程(离线)中生成"})
              .setIndexDefault(0)
              .setOnClickListener(new SingleSelectDialog.DialogClickListener() {
                @Override
                public void onDialogClick(DialogFragment dialog, String result, int index) {
                  dialog.dismiss();
                  switch (index) {
                    case 0:
                      BlastRecorderImportActivity.actionStart(BlastRecorderActivity.this);
                      break;
                    case 1:
                      showBlastProjectSelectDialog();
                      break;
                  }
                }
              }).show();
        } else {
          BlastRecorderImportActivity.actionStart(this);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * A two-step dialog chain: the project dialog returns the chosen project as an int, then the
   * input dialog returns its fields as a HashMap. The record is built from both and saved. The
   * input dialog is dismissed only after save succeeds. A thrown exception leaves it open and
   * shows the ExceptionEngine message, so the user can correct the input and retry.
   */
  private void showBlastProjectSelectDialog() {
    BlastProjectSelectDialog.show(this, false, new BaseDialogFragment.DialogClickListener() {
      @Override
      public void onDialogClick(BaseDialogFragment dialog, final Object t) {
        dialog.dismiss();
        BlastInfoInputDialog.show(BlastRecorderActivity.this, (int) t, new BaseDialogFragment.DialogClickListener() {
          @Override
          public void onDialogClick(BaseDialogFragment dialog, Object t) {
            try {
              BlastRecorder blastRecorder = BlastRecorder.getBlastRecorderFromOfflineProject((HashMap<String, String>) t);
              blastRecorder.save();
              dialog.dismiss();
              showAlert("爆破记录已经生成!", "确认", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                  dialog.dismiss();
                  setRecyclerView();
                }
              });
            } catch (Exception e) {
              showAlert(ExceptionEngine.getMessage(e), "确认", null);
            }
          }
        });
      }
    });
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
    setRecyclerView();
  }

  /**
   * An event tagged by the import screen switches the filter to unreported so new records are
   * visible. check fires onCheckedChanged only when the selection actually changes, and the
   * unconditional call below rebuilds anyway, so the list may be rebuilt twice.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(NotifyDataChangedEvent event) {
    if ("BlastRecorderImportActivity".equals(event.getTag())) {
      RadioGroup radioGroup = findViewById(R.id.radiogroup);
      radioGroup.check(R.id.un_reported);
    }
    setRecyclerView();
  }

  /**
   * Uploads to DL. onNext stores the returned verify message and sets uploaded. onComplete
   * refreshes the list, then either closes the dialog or, when chinaBlast is true, keeps the
   * loading dialog up and continues with the ChinaBlast attempt. An error closes the dialog and
   * stops the chain, so ChinaBlast is never tried after a DL failure.
   */
  private void uploadRecorder(int id, boolean chinaBlast) {
    final BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(id);
    ServerApiDL.uploadBlastRecorder(blastRecorder)
        .subscribe(new Observer<String>() {
          @Override
          public void onSubscribe(Disposable d) {
            addCompositeDisposable(d);
            showLoading("上报丹灵系统...");
          }

          @Override
          public void onNext(String message) {
            blastRecorder.setUploadVerify(message);
            blastRecorder.setUploaded(true);
            blastRecorder.saveThrows();
          }

          @Override
          public void onError(Throwable e) {
            closeDialog();
            String error = ExceptionEngine.getMessage(e);
            ToastUtils.errorL(error);
          }

          @Override
          public void onComplete() {
            setRecyclerView();
            if (chinaBlast) {
              uploadRecorderForChinaBlastAttempt(id);
            } else {
              closeDialog();
              ToastUtils.success("上报成功");
            }
          }
        });

  }

  /**
   * ChinaBlast upload needs getChinaBlastUtils to be non-null. When it is null, the outside codes
   * are first queried for the UIDs whose outside code is empty, using the blaster id. The record
   * is updated from the result before the upload continues. A failed query offers two choices:
   * postpone, or retry, which calls this method again from scratch with the same id.
   */
  private void uploadRecorderForChinaBlastAttempt(final int id) {
    final BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(id);
    if (blastRecorder.getChinaBlastUtils() == null) {
      ServerApi
          .getOutsideFromUid(blastRecorder.getUidListForOutsideEmpty(), blastRecorder.getBlasterId())
          .subscribe(new Observer<SearchOutsideOrUidResult>() {
            @Override
            public void onSubscribe(Disposable d) {
              addCompositeDisposable(d);
              showLoading("查询管码...");
            }

            @Override
            public void onNext(SearchOutsideOrUidResult value) {
              blastRecorder.outsideUpdate(value);
              // uploadRecorderForChinaBlast reloads the record by id instead of reusing this
              // updated instance.
              uploadRecorderForChinaBlast(id);
            }

            @Override
            public void onError(Throwable e) {
              closeDialog();
              String error = ExceptionEngine.getMessage(e);
              showAlert(error, "以后再上报", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                  dialog.dismiss();
                }
              }, "重试", new IDialog.OnClickListener() {
                @Override
                public void onClick(IDialog dialog) {
                  dialog.dismiss();
                  uploadRecorderForChinaBlastAttempt(id);
                }
              });
            }

            // The next step starts from onNext, so nothing is done on completion.
            @Override
            public void onComplete() {
            }
          });
    } else {
      uploadRecorderForChinaBlast(id);
    }
  }

  /**
   * Sends the ChinaBlastUtils package on a new thread and handles results on the main thread. The
   * returned Boolean is ignored. Only successful completion sets uploadedChinaBlast, saves the
   * record and refreshes.
   */
  private void uploadRecorderForChinaBlast(final int id) {
    final BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(id);
    ChinaBlastUtils chinaBlastUtils = blastRecorder.getChinaBlastUtils();
    // A null package here means codes are still unresolved after the lookup, so the upload is
    // refused with an alert.
    if(chinaBlastUtils == null) {
      setRecyclerView();
      showAlert("有未知的管壳码，无法上报中爆网", "确定", null);
      return;
    }

    ServerApiChinaBlast.sendToChinaBlast(chinaBlastUtils)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>() {
          @Override
          public void onSubscribe(Disposable d) {
            addCompositeDisposable(d);
            showLoading("上报中爆网...");
          }

          @Override
          public void onNext(Boolean aBoolean) {
          }

          @Override
          public void onError(Throwable e) {
            closeDialog();
            String error = ExceptionEngine.getMessage(e);
            ToastUtils.errorL(error);
          }

          @Override
          public void onComplete() {
            blastRecorder.setUploadedChinaBlast(true);
            blastRecorder.saveThrows();
            setRecyclerView();
            closeDialog();
            ToastUtils.success("上报成功");
          }
        });
  }

  /**
   * In ChinaBlast mode the record must already yield a ChinaBlastUtils package before HXGC upload
   * is allowed, even though this path sends nothing to ChinaBlast.
   */
  private void uploadRecorderToHXGC(final int id) {
    if(mChinaBlastConnectStatus) {
      ChinaBlastUtils chinaBlastUtils = BlastRecorder.getBlastRecorder(id).getChinaBlastUtils();
      if(chinaBlastUtils == null) {
        showAlert("有未知的管壳码，无法上报中爆网", "确定", null);
        return;
      }
    }

    Observable<Boolean> observable;
    // mNeedProjectStatus chooses which stored login record supplies the credentials for the login
    // call.
    if (mNeedProjectStatus) {
      LoginRecorder loginRecorder = LoginRecorder.getCurrentLoginRecorder();
      observable = ServerApi.loginReturnBoolean(loginRecorder.getUser(), loginRecorder.getPassword());
    } else {
      BlastChinaSimpleLoginRecorder loginRecorder = BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder();
      observable = ServerApi.loginBlastChinaSimpleReturnBoolean(loginRecorder.getUserName(), loginRecorder.getPassword());
    }

    // Runs only after login emits. The Boolean is ignored, and the upload JSON is built from a
    // freshly loaded copy of the record at that moment.
    Observable<DataResult> result = observable.flatMap(new Function<Boolean, ObservableSource<DataResult>>() {
      @Override
      public ObservableSource<DataResult> apply(Boolean aBoolean) throws Exception {
        String blastData = BlastRecorder.getBlastRecorder(id).getBlastDataJsonStringForHXGC();
        return ServerApi.uploadBlastRecord(blastData);
      }
    });
    result.subscribe(new Observer<DataResult>() {
      @Override
      public void onSubscribe(Disposable d) {
        addCompositeDisposable(d);
        showLoading("数据上报中");
      }

      @Override
      public void onNext(DataResult dataResult) {
      }

      @Override
      public void onError(Throwable e) {
        closeDialog();
        ToastUtils.error(ExceptionEngine.getMessage(e));
      }

      // Success only marks uploadedHXGC, saving through saveMeOnly, and refreshes; the DL and
      // ChinaBlast flags are left untouched.
      @Override
      public void onComplete() {
        closeDialog();
        ToastUtils.success("数据上报成功");

        BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(id);
        blastRecorder.setUploadedHXGC(true);
        blastRecorder.saveMeOnly();
        setRecyclerView();
      }
    });
  }

  /**
   * Builds an HTML message joined with br tags. The DL line is always present. The ChinaBlast line
   * appears when that upload is done, or when it is not done only if ChinaBlast mode is on now.
   * The device number from getBlastID is appended whenever a package can be built.
   */
  private void showUploadStatus(int id) {
    BlastRecorder blastRecorder = BlastRecorder.getBlastRecorder(id);
    StringBuilder status = new StringBuilder();
    if(blastRecorder.isUploaded()) {
      status.append("京安丹灵平台：已上报");
    } else {
      status.append("京安丹灵平台：未上报");
    }

    ChinaBlastUtils chinaBlastUtils = blastRecorder.getChinaBlastUtils();
    if(blastRecorder.isUploadedChinaBlast()) {
      if(chinaBlastUtils != null) {
        status.append("<br>中爆网平台：已上报 设备编号：" + chinaBlastUtils.getBlastID());
      } else {
        status.append("<br>中爆网平台：已上报");
      }
    } else {
      if(ConfigUtils.getChinaBlastConnectStatus()) {
        if(chinaBlastUtils != null) {
          status.append("<br>中爆网平台：未上报 设备编号：" + chinaBlastUtils.getBlastID());
        } else {
          status.append("<br>中爆网平台：未上报");
        }
      }
    }

    showAlert(status.toString(), "确定", new IDialog.OnClickListener() {
      @Override
      public void onClick(IDialog dialog) {
        dialog.dismiss();
      }
    });
  }

  /**
   * Unregisters so EventBus holds no reference to the destroyed activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  /**
   * Starts this screen with no extras; all state comes from ConfigUtils and the database.
   */
  public static void actionStart(Context context) {
    context.startActivity(new Intent(context, BlastRecorderActivity.class));
  }

}
