/*
 * Shows local images in a grid, one page at a time, and lets the user pick one as their head
 * photo. LocalImageHelper.loadPageImg supplies the first page in onCreate, and each further page
 * when AutoLoadListener fires its callback. Each page is appended to the shared files list that
 * the adapter reads. Tapping an image starts ImgUploadService with the file path and the isHead
 * flag, returns the thumbnail URI to the caller under the CHOOSE_PHOTO result code and closes the
 * screen.
 */
package com.bp.customer.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bp.customer.R;
import com.bp.customer.base.BaseActivity;
import com.bp.customer.constant.SystemConstant;
import com.bp.customer.listener.AutoLoadListener;
import com.bp.customer.listener.CallbackListener;
import com.bp.customer.photo.LocalImageHelper;
import com.bp.customer.photo.LocalImageHelper.LocalFile;
import com.bp.customer.service.ImgUploadService;
import com.bp.customer.widgets.CommonHead;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.picasso.Picasso;
import com.zcore.zutils.view.annotation.ViewInject;

import java.io.File;
import java.util.List;

public class ChooseUserPhotoActivity extends BaseActivity{

    private LocalImageHelper helper;
    /**
     * Every page loaded so far, in load order; adapter positions index straight into it.
     */
    private List<LocalFile> files;
    private AutoLoadListener listener;
    private MyAdapter adapter;

    @ViewInject(R.id.gridView)
    private GridView gridView;
    @ViewInject(R.id.titlebar)
    private CommonHead titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user_photo);

        helper = new LocalImageHelper(context);
        files = helper.loadPageImg();

        initGrid();
    }

    private void initGrid() {
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        // load the next page of images when scrolled to the end
        listener = new AutoLoadListener(new CallbackListener() {
            // isLoading is cleared after the page is read, whether or not it held images. An empty
            // page adds nothing and leaves the grid as it was.
            public void callback(Object result) {
                List<LocalFile> datas = helper.loadPageImg();
                listener.isLoading = false;
                if (datas.size() != 0) {
                    files.addAll(datas);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        gridView.setOnScrollListener(listener);
    }


    public class MyAdapter extends BaseAdapter {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
              .cacheInMemory(true)
              .cacheOnDisc(false)
              .bitmapConfig(Bitmap.Config.RGB_565)
              .displayer(new SimpleBitmapDisplayer())
              .build();

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public LocalFile getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.choose_photo_item, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                convertView.setTag(viewHolder);

                // 隐藏勾选框
                viewHolder.checkBox.setVisibility(View.GONE);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String nowUri = files.get(i).getOriginalUri();
            // Each cell loads the original image through Picasso, scaled and centre-cropped to 200
            // by 240 pixels.
            Picasso.with(context).load(Uri.parse(nowUri)).resize(200, 240).centerCrop().into(viewHolder.imageView);
            // The position is stored on the view on every bind and read back on click, because a
            // recycled cell may show a different image than when it was created.
            viewHolder.imageView.setTag(i);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upload service gets the original file's path while the caller receives
                    // the thumbnail URI. The launching intent is reused as the result, with "uri"
                    // added.
                    int position = (int) v.getTag();
                    String uri = files.get(position).getThumbnailUri();
                    File file = files.get(position).getFile();
                    String filePath = file.getPath();
                    
                    Intent intentservice = new Intent(context, ImgUploadService.class);
                    intentservice.putExtra("file",filePath);//传递文件路径
                    intentservice.putExtra("isHead",true);
                    startService(intentservice);
                    
                    Intent intent2=getIntent();
                    intent2.putExtra("uri", uri);
                    
                    setResult(SystemConstant.ResultType.CHOOSE_PHOTO, intent2);
                    
                    finish();
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageView checkBox;
        }
    }
}
