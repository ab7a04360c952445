/* Maintenance module: a small dialog to enter a folder or file path on the server. */
var maintenanceFileChooser = {

    /**
     * Opens the dialog.
     * @param options title (text), path (initial value), check (optional function( path ) returning a promise
     *        with a text shown below the field), okText (text of the OK button)
     * @return a promise with the entered path, or null when canceled
     */
    open: function( options ) {
        return new Promise( function( resolve ) {
            var el = maintenance.el;
            var input = el( "input", { type: "text", className: "maintenance-path", value: options.path || "" } );
            var hint = el( "div", { className: "maintenance-message", hidden: true } );
            var overlay;
            var close = function( value ) {
                document.body.removeChild( overlay );
                resolve( value );
            };
            var ok = el( "button", { type: "button", textContent: options.okText || maintenance.msg( "maintenance.ok" ) } );
            var cancel = el( "button", { type: "button", textContent: maintenance.msg( "maintenance.cancel" ) } );
            ok.onclick = function() {
                close( input.value.trim() );
            };
            cancel.onclick = function() {
                close( null );
            };
            var timer = null;
            var check = function() {
                if( !options.check ) {
                    return;
                }
                clearTimeout( timer );
                timer = setTimeout( function() {
                    options.check( input.value.trim() ).then( function( text ) {
                        maintenance.show( hint, text );
                    } ).catch( function( e ) {
                        maintenance.show( hint, e );
                    } );
                }, 300 );
            };
            input.oninput = check;
            input.onkeydown = function( event ) {
                if( event.key === "Enter" ) {
                    ok.onclick();
                } else if( event.key === "Escape" ) {
                    cancel.onclick();
                }
            };
            overlay = el( "div", { className: "maintenance-overlay" }, [
                el( "div", { className: "maintenance-dialog" }, [
                    el( "h3", { textContent: options.title || "" } ),
                    input, hint,
                    el( "div", { className: "maintenance-buttons" }, [ ok, cancel ] )
                ] )
            ] );
            document.body.appendChild( overlay );
            input.focus();
            check();
        } );
    }
};
