/*
 * Shows temperature and humidity readings sent over MQTT for a device picked by a six-character
 * serial ID. Startup restores the ID from SharedPreferences, starts MqttMessageService, registers
 * a local receiver and creates the Paho client. A connection broadcast subscribes to the ID's
 * topic, and a received broadcast parses the payload into the text views. The button moves the
 * subscription from the old ID to a new one and saves it. onDestroy undoes the startup steps.
 */
package com.app.androidkt.mqttdemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MainActivity extends Activity {

   // EX:esp8266_FFFFFF/Odemo
    private String TAG = "MainActivity";
    private TextView TempTxt,IdTxt,UpdateTxt,HumiTxt;
    private EditText IDEdit;
    private ImageView TempImg;
    private Button UpdateBut;
    private  MqttAndroidClient client;
    private PahoMqttClient pahoMqttClient;
    /**
     * Replaced in onCreate by the saved or default ID, and read by every topic built below, so it
     * must hold the current subscription's ID.
     */
    private String serialID="FFFFFF";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        findViews();

        // Must follow findViews, since it writes the ID into IdTxt.
        Initianl_All();

        Set_Listener();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();


            // Any failure here is only logged, so the MQTT teardown below still runs.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(MQTTStatusChangeReceiver);
            }catch (Exception ignore)
            {
                Log.e(TAG,ignore.toString());

            }

        try {
            // A failed disconnect is printed, and unregisterResources still runs after it.
            client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client.unregisterResources();

        Intent intent = new Intent(this,MqttMessageService.class);
        // Stops the service started in Initianl_All.
        stopService(intent);

    }

    private void findViews()
    {
        TempTxt = findViewById(R.id.temptxt);
        IdTxt = findViewById(R.id.idtxt);
        UpdateTxt = findViewById(R.id.updatetxt);
        HumiTxt = findViewById(R.id.humitxt);
        TempImg = findViewById(R.id.tempicon);

        IDEdit = findViewById(R.id.enterid);
        UpdateBut = findViewById(R.id.updatebut);
    }

    private void Initianl_All()
    {
        // Runs before serialID is displayed or used in any topic.
        Read_Set_XML(this);
        Intent intent = new Intent(this,MqttMessageService.class);
        startService(intent);
        //註冊廣播接收器
        LocalBroadcastManager.getInstance(this).registerReceiver(MQTTStatusChangeReceiver, makeMQTTUpdateIntentFilter());

        IdTxt.setText("ID:" + serialID);

        pahoMqttClient = new PahoMqttClient();
        client = pahoMqttClient.getMqttClient(getApplicationContext(), Constants.MQTT_BROKER_URL, Constants.CLIENT_ID);
    }

    private void Set_Listener()
    {
        UpdateBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String temp = IDEdit.getText().toString();

                // Only the length is checked, so any six characters pass, e.g. "a1b2c3" becomes
                // "A1B2C3".
                if(temp.length() == 6) {


                    Toast.makeText(MainActivity.this,"Update sucessful!",Toast.LENGTH_SHORT).show();
                    TempTxt.setText("Temperature: Waitting");
                    HumiTxt.setText("Humidity: Waitting");

                    //先取消訂閱原序號跟服務器
                    String Canceltopic = Constants.SUBSCRIBE_TOPIC + serialID + Constants.SUBSCRIBE_Sub_Inid;
                    try {
                        pahoMqttClient.unSubscribe(client,Canceltopic);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }

                    //設定大寫
                    serialID = "";

                    //設定新的序號
                    for (int i=0;i<temp.length();i++)
                    {
                        serialID = serialID + String.valueOf(temp.charAt(i)).toUpperCase();
                    }

                    IdTxt.setText("ID:" + serialID);

                    // Saved so that Read_Set_XML restores this ID on the next launch.
                    Save_Set_XML(MainActivity.this);


                    //以新的序號開始訂閱服務器
                    String Outtopic = Constants.SUBSCRIBE_TOPIC + serialID + Constants.SUBSCRIBE_Sub_Inid;
                    Log.d(TAG,"Outtopic=" + Outtopic);
                    try {
                        pahoMqttClient.subscribe(client,Outtopic,1);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(MainActivity.this,"ID format incorret!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Receives MQTT connection and message broadcasts.
    private final BroadcastReceiver MQTTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Don't forget to unregister during onDestroy
            String action = intent.getAction();

            // Subscribes again on every connection broadcast, so the current ID's topic is
            // subscribed again after each reconnect.
            if (action.equals(Constants.MQTT_CONNECTION)) {
                UpdateTxt.setText("Connected:"+ Calendar.getInstance().getTime());
                //有連上伺服器就做訂閱
                try {
                    String Outtopic = Constants.SUBSCRIBE_TOPIC + serialID + Constants.SUBSCRIBE_Sub_Inid;
                    pahoMqttClient.subscribe(client,Outtopic,1);
                } catch (MqttException e) {
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        Log.e(TAG,"Sub request exception");
                    }
                }
            }



            if (action.equals(Constants.MQTT_RECEIVED)) {

                // The message text that the service put under the MQTT_BROADCAST extra.
                String temp_str = intent.getStringExtra(Constants.MQTT_BROADCAST);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm:ss");
                String strDate = "Messages updated : "+ mdformat.format(c.getTime());

                UpdateTxt.setText(strDate);

                // 17-char message: "Te" at 0-1 with temperature digits at 5-7,
                // "Hu" at 9-10 with humidity digits at 14-16
                if(temp_str.length()==17) {
                    if((temp_str.charAt(0)== 'T') && (temp_str.charAt(1)== 'e')) {

                        // A leading zero is dropped: "025" shows "25°C", while "125" shows
                        // "125°C".
                        if(temp_str.charAt(5)=='0')
                        {
                            TempTxt.setText("Temperature: " + temp_str.charAt(6) + temp_str.charAt(7) + "\u00B0C ");
                        }
                        else
                        {
                            TempTxt.setText("Temperature: " + temp_str.charAt(5) + temp_str.charAt(6) + temp_str.charAt(7) + "\u00B0C ");
                        }
                    }

                    if((temp_str.charAt(9)== 'H') && (temp_str.charAt(10)== 'u')) {

                        // Same rule for humidity: "060" shows "60%", "100" shows "100%".
                        if(temp_str.charAt(14)=='0') {
                            HumiTxt.setText("Humidity: " + temp_str.charAt(15) + temp_str.charAt(16) + "%");
                        }
                        else
                        {
                            HumiTxt.setText("Humidity: " + temp_str.charAt(14)+temp_str.charAt(15) + temp_str.charAt(16) + "%");
                        }
                    }
                }
            }
        }
    };

    private static IntentFilter makeMQTTUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only these two actions reach MQTTStatusChangeReceiver.
        intentFilter.addAction(Constants.MQTT_CONNECTION);
        intentFilter.addAction(Constants.MQTT_RECEIVED);
        return intentFilter;
    }

    private void Save_Set_XML(Context context)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("set_buff", Context.MODE_PRIVATE);
        // commit writes synchronously, and its result is ignored.
        mSharedPreferences.edit().putString("serialID", serialID).commit();
    }

    private void Read_Set_XML(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("set_buff", Context.MODE_PRIVATE);
        // "FFFFFF" is used when no ID has been saved. Saved IDs are uppercased again below.
        String tempID = settings.getString("serialID", "FFFFFF");

        serialID = "";

        //設定新的序號
        for (int i=0;i<tempID.length();i++)
        {
            serialID = serialID + String.valueOf(tempID.charAt(i)).toUpperCase();
        }
    }

}
