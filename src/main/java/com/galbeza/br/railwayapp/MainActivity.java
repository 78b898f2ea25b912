package com.galbeza.br.railwayapp;

import android.support.v7.app.AppCompatActivity;

// A screen of the larger program: the first commit shows only that the drawer opens it.
public class MainActivity extends AppCompatActivity {
}
