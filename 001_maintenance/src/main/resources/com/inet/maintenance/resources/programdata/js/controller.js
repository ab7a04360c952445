/* Maintenance module: the program data section (move the file persistence to another folder). */
var maintenanceProgramData = {

    root: null,
    timer: null,
    pathType: null,
    data: null,

    /**
     * Starts the section.
     * @param root the element that holds the page
     */
    init: function( root ) {
        var self = maintenanceProgramData;
        self.root = root;
        self.pathType = null;
        var input = root.querySelector( "#programdata-form" ).elements.path;
        var check = null;
        input.oninput = function() {
            clearTimeout( check );
            self.setPathType( null );
            check = setTimeout( self.validate, 300 );
        };
        root.querySelector( "#programdata-form" ).onsubmit = function( event ) {
            event.preventDefault();
        };
        root.querySelector( "#programdata-copy" ).onclick = function() {
            self.change( "COPY" );
        };
        root.querySelector( "#programdata-new" ).onclick = function() {
            self.change( "NEW" );
        };
        self.refresh();
    },

    /** Stops the polling when another section opens. */
    leave: function() {
        clearTimeout( maintenanceProgramData.timer );
        maintenanceProgramData.root = null;
    },

    /**
     * Shows a message or an Error.
     * @param message the text or Error
     */
    message: function( message ) {
        if( maintenanceProgramData.root ) {
            maintenance.show( maintenanceProgramData.root.querySelector( "#programdata-message" ), message );
        }
    },

    /** Reads the program data state and shows it; polls while a copy runs. */
    refresh: function() {
        var self = maintenanceProgramData;
        clearTimeout( self.timer );
        maintenance.call( "maintenance_getprogramdata" ).then( function( data ) {
            if( !self.root ) {
                return;
            }
            var running = self.data && self.data.progress >= 0;
            self.data = data;
            self.root.querySelector( "#programdata-current" ).textContent = data.appdatapath || "";
            self.root.querySelector( "#programdata-default" ).textContent = data.unconfiguredpath || data.appdatapath || "";
            var progress = self.root.querySelector( "#programdata-progress" );
            progress.hidden = data.progress < 0;
            if( data.progress >= 0 ) {
                progress.querySelector( "progress" ).value = Math.min( data.progress, 100 );
                self.root.querySelector( "#programdata-progress-text" ).textContent =
                                maintenance.msg( "programdata.copy.running", data.changedpath || "", Math.min( data.progress, 100 ) );
                self.timer = setTimeout( self.refresh, 1000 );
            } else if( data.finished ) {
                self.message( maintenance.msg( "maintenance.restarting" ) );
            } else if( running && !data.error ) {
                self.message( maintenance.msg( "maintenance.restarting" ) );
            }
            if( data.error ) {
                self.message( new Error( data.error.replace( /<br>/g, "\n" ) ) );
            }
        } ).catch( function( e ) {
            // while a copy ran, a failing request means that the server restarts
            self.message( self.data && self.data.progress >= 0 ? maintenance.msg( "maintenance.restarting" ) : e );
        } );
    },

    /**
     * Shows the state of the entered path and enables the buttons.
     * @param type the path status (UNKNOWN, EMPTY, FULL, INVALID) or null
     */
    setPathType: function( type ) {
        var self = maintenanceProgramData;
        self.pathType = type;
        var status = self.root.querySelector( "#programdata-pathstatus" );
        var text = type ? maintenance.msg( "programdata.pathstatus." + type ) : "";
        if( type && type !== "INVALID" && self.data && self.data.workingDir ) {
            var path = self.root.querySelector( "#programdata-form" ).elements.path.value.trim();
            text += " " + maintenance.msg( "programdata.target", path.replace( /[\\/]+$/, "" ) + "/" + self.data.workingDir );
        }
        maintenance.show( status, type === "INVALID" ? new Error( text ) : text );
        self.root.querySelector( "#programdata-copy" ).disabled = !type || type === "INVALID";
        self.root.querySelector( "#programdata-new" ).disabled = !type || type === "INVALID";
    },

    /** Validates the entered path. */
    validate: function() {
        var self = maintenanceProgramData;
        var path = self.root.querySelector( "#programdata-form" ).elements.path.value.trim();
        if( !path ) {
            return;
        }
        maintenance.call( "maintenance_validatepath", { path: path } ).then( function( data ) {
            if( self.root && path === self.root.querySelector( "#programdata-form" ).elements.path.value.trim() ) {
                self.setPathType( data.type );
            }
        } ).catch( self.message );
    },

    /**
     * Changes the program data folder.
     * @param action COPY (copy the data, then restart) or NEW (use the folder as it is, then restart)
     */
    change: function( action ) {
        var self = maintenanceProgramData;
        var path = self.root.querySelector( "#programdata-form" ).elements.path.value.trim();
        if( !confirm( maintenance.msg( "programdata.confirm." + action, path ) ) ) {
            return;
        }
        maintenance.call( "maintenance_changepath", { path: path, type: self.pathType, action: action } ).then( function() {
            if( action === "COPY" ) {
                self.data = { progress: 0 };
                self.refresh();
            } else {
                self.message( maintenance.msg( "maintenance.restarting" ) );
            }
        } ).catch( self.message );
    }
};
maintenance.register( "programdata", maintenanceProgramData );
