/*
 * When the error dialog's button is clicked, moves the state machine to its prepare-to-exit state;
 * the button index is ignored.
 */
package com.tellalin.retailsalesdemo.android.main;

import android.content.DialogInterface;

class ErrorDialogListener implements DialogInterface.OnClickListener
{
  final MainActivityHelper helper;
  
  ErrorDialogListener(MainActivityHelper helper)
  {
    this.helper = helper;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    StateMachine.setState(StateMachine.STATE_MAIN_APP_PREPARE_TO_EXIT);
  }
}
