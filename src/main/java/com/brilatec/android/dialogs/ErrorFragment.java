/*
 * Displays an error title and message in a fragment layout, taking string resource IDs from the
 * fragment arguments under ARGUMENT_ERROR_TITLE and ARGUMENT_ERROR_MESSAGE. onCreateView inflates
 * the layout, copies the arguments into fields, then sets each TextView only when its ID differs
 * from the generic default. Otherwise the text the layout was inflated with stays in place.
 */
package com.brilatec.android.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilatec.android.R;

public class ErrorFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        final View mainView = inflater.inflate(R.layout.error_fragment_layout, container, false);

        updateResourcesFrom( getArguments() );
        updateSubviewsOf( mainView );

        return mainView;
    }

    private void updateResourcesFrom(Bundle arguments)
    {
        // With null arguments the fields keep their generic initial values. A missing key also
        // falls back to the generic ID through getInt's default.
        if( arguments != null )
        {
            argumentErrorTitleResource = arguments.getInt( ARGUMENT_ERROR_TITLE,
                                                           R.string.generic_fragment_error_title );
            argumentErrorMessageResource = arguments.getInt( ARGUMENT_ERROR_MESSAGE,
                                                            R.string.generic_fragment_error_message );
        }
    }

    private void updateSubviewsOf(View view)
    {
        // An argument equal to the generic ID counts as "not given", so the view is left as
        // inflated.
        if( argumentErrorTitleResource != R.string.generic_fragment_error_title )
        {
            ((TextView) view.findViewById(R.id.error_title)).setText( argumentErrorTitleResource );
        }
        if( argumentErrorMessageResource != R.string.generic_fragment_error_message )
        {
            ((TextView) view.findViewById(R.id.error_message)).setText( argumentErrorMessageResource );
        }
    }

    public static final String ARGUMENT_ERROR_TITLE = "errorTitle";
    public static final String ARGUMENT_ERROR_MESSAGE = "errorMessage";

    private int argumentErrorTitleResource = R.string.generic_fragment_error_title;
    private int argumentErrorMessageResource = R.string.generic_fragment_error_message;
}
