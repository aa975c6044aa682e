package com.talbeza.android.sh_hanadan.bookshelf;
