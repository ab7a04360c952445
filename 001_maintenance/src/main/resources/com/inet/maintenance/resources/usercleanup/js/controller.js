/* Maintenance module: the user cleanup section (find accounts by last access, delete, deactivate, reactivate). */
var maintenanceUserCleanup = {

    root: null,
    ranges: null,
    query: null,
    offset: 0,
    blockSize: 50,
    counter: 0,
    found: 0,
    users: [],
    timer: null,
    errorCount: 0,

    /**
     * Starts the section.
     * @param root the element that holds the page
     */
    init: function( root ) {
        var self = maintenanceUserCleanup;
        self.root = root;
        var form = self.find( "usercleanup-form" );
        form.onsubmit = function( event ) {
            event.preventDefault();
            self.search( 0 );
        };
        var tagTimer = null;
        form.elements.searchTerm.oninput = function() {
            clearTimeout( tagTimer );
            tagTimer = setTimeout( self.loadTags, 300 );
        };
        self.find( "usercleanup-previous" ).onclick = function() {
            self.search( Math.max( 0, self.offset - self.blockSize ) );
        };
        self.find( "usercleanup-next" ).onclick = function() {
            self.search( self.offset + self.blockSize );
        };
        self.find( "usercleanup-all" ).onchange = function( event ) {
            self.find( "usercleanup-users" ).querySelectorAll( "input" ).forEach( function( box ) {
                box.checked = event.target.checked;
            } );
        };
        self.find( "usercleanup-delete" ).onclick = self.deleteUsers;
        self.find( "usercleanup-deactivate" ).onclick = function() {
            self.changeActive( "maintenance_user_deactivation", "deactivateAll", "usercleanup.deactivate" );
        };
        self.find( "usercleanup-reactivate" ).onclick = function() {
            self.changeActive( "maintenance_user_reactivation", "reactivateAll", "usercleanup.reactivate" );
        };
        self.find( "usercleanup-edit" ).onclick = function() {
            var request = self.request( "editAll" );
            if( request ) {
                maintenanceMultiEditUsers.open( self.find( "usercleanup-multiedit" ), request, function( text ) {
                    self.message( text );
                    self.search( self.offset );
                } );
            }
        };
        maintenance.call( "maintenance_usercleanup_init" ).then( function( data ) {
            self.ranges = data.ranges;
            form.elements.from.value = self.dateValue( data.ranges.minDate );
            form.elements.to.value = self.dateValue( data.ranges.maxDate );
            var filters = data.filterDescriptions || [];
            filters.forEach( function( filter ) {
                form.elements.filter.appendChild( maintenance.el( "option", { value: filter.filterkey, textContent: filter.displayname } ) );
            } );
            self.find( "usercleanup-filter-label" ).hidden = !filters.length;
            if( data.deletionAlreadyRunning ) {
                self.poll();
            }
            self.search( 0 );
        } ).catch( self.message );
    },

    /** Stops the polling when another section opens. */
    leave: function() {
        clearTimeout( maintenanceUserCleanup.timer );
        maintenanceUserCleanup.root = null;
    },

    /**
     * Returns an element of the page by id.
     * @param id the id
     */
    find: function( id ) {
        return maintenanceUserCleanup.root.querySelector( "#" + id );
    },

    /**
     * Shows a message or an Error.
     * @param message the text or Error
     */
    message: function( message ) {
        if( maintenanceUserCleanup.root ) {
            maintenance.show( maintenanceUserCleanup.find( "usercleanup-message" ), message );
        }
    },

    /**
     * Returns the local date of a time stamp as yyyy-mm-dd.
     * @param millis the time stamp
     */
    dateValue: function( millis ) {
        var d = new Date( millis );
        var pad = function( n ) {
            return ( n < 10 ? "0" : "" ) + n;
        };
        return d.getFullYear() + "-" + pad( d.getMonth() + 1 ) + "-" + pad( d.getDate() );
    },

    /** Returns the search criteria of the form. The first and last day of the ranges include their whole range. */
    criteria: function() {
        var self = maintenanceUserCleanup;
        var form = self.find( "usercleanup-form" );
        var from = form.elements.from.value;
        var to = form.elements.to.value;
        var first = from ? new Date( from + "T00:00:00" ).getTime() : 0;
        var second = to ? new Date( to + "T23:59:59.999" ).getTime() : Date.now();
        if( self.ranges && from === self.dateValue( self.ranges.minDate ) ) {
            first = Math.min( first, self.ranges.minDate );
        }
        if( self.ranges && to === self.dateValue( self.ranges.maxDate ) ) {
            second = Math.max( second, self.ranges.maxDate );
        }
        return { firstTimeStamp: first, secondTimeStamp: second, searchTerm: form.elements.searchTerm.value.trim(),
                 filter: form.elements.filter.value || null };
    },

    /** Loads the search suggestions for the search term. */
    loadTags: function() {
        var self = maintenanceUserCleanup;
        var term = self.find( "usercleanup-form" ).elements.searchTerm.value;
        maintenance.call( "maintenance_usercleanup_getsearchtags", { searchTerm: term } ).then( function( data ) {
            var list = self.find( "usercleanup-tags" );
            list.textContent = "";
            ( data.tags || [] ).forEach( function( tag ) {
                var decode = document.createElement( "textarea" );
                decode.innerHTML = maintenance.keyText( tag );
                list.appendChild( maintenance.el( "option", { value: tag.key.replace( /^value:/, "" ), label: decode.value } ) );
            } );
        } ).catch( self.message );
    },

    /**
     * Shows a block of the accounts that match the criteria.
     * @param offset the index of the first account; 0 takes the criteria of the form
     */
    search: function( offset ) {
        var self = maintenanceUserCleanup;
        if( offset === 0 || !self.query ) {
            self.query = self.criteria();
        }
        self.offset = offset;
        var request = Object.assign( { offset: offset, blockSize: self.blockSize, previewCounter: ++self.counter,
                                       reset: offset === 0 }, self.query );
        maintenance.call( "maintenance_usercleanup_preview", request ).then( function( data ) {
            if( !self.root || data.previewCounter !== self.counter ) {
                return;
            }
            self.users = data.users || [];
            self.found = data.displayedCount;
            self.showUsers( data );
        } ).catch( self.message );
    },

    /**
     * Shows the accounts of a preview.
     * @param data the answer of maintenance_usercleanup_preview
     */
    showUsers: function( data ) {
        var self = maintenanceUserCleanup;
        var el = maintenance.el;
        var body = self.find( "usercleanup-users" );
        body.textContent = "";
        self.find( "usercleanup-all" ).checked = false;
        self.users.forEach( function( user, index ) {
            var state = maintenance.msg( user.active ? "usercleanup.active" : "usercleanup.inactive" )
                            + ( user.lockmsg ? " (" + user.lockmsg + ")" : "" );
            body.appendChild( el( "tr", {}, [
                el( "td", {}, [ el( "input", { type: "checkbox", value: String( index ) } ) ] ),
                el( "td", { textContent: user.name || "" } ),
                el( "td", { textContent: user.lastaccess ? maintenance.formatDate( user.lastaccess ) : maintenance.msg( "usercleanup.never" ) } ),
                el( "td", { textContent: maintenance.formatSize( user.profilesize || 0 ) } ),
                el( "td", { textContent: state } )
            ] ) );
        } );
        self.find( "usercleanup-count" ).textContent = maintenance.msg( "usercleanup.count", data.displayedCount, data.maxCount )
                        + ( self.users.length ? " " + maintenance.msg( "usercleanup.shown", self.offset + 1, self.offset + self.users.length ) : "" );
        self.find( "usercleanup-previous" ).disabled = self.offset === 0;
        self.find( "usercleanup-next" ).disabled = self.offset + self.blockSize >= data.displayedCount;
    },

    /**
     * Returns the request for the chosen accounts, or null when none is chosen.
     * @param allField the name of the request field that means "all found accounts"
     */
    request: function( allField ) {
        var self = maintenanceUserCleanup;
        var all = self.find( "usercleanup-scope" ).value === "all";
        var ids = Array.prototype.map.call( self.find( "usercleanup-users" ).querySelectorAll( "input:checked" ), function( box ) {
            return self.users[parseInt( box.value, 10 )].id;
        } );
        if( !all && !ids.length ) {
            self.message( new Error( maintenance.msg( "usercleanup.noselection" ) ) );
            return null;
        }
        var request = Object.assign( { selectedUsers: all ? [] : ids }, self.query );
        request[allField] = all;
        request.count = all ? self.found : ids.length;
        return request;
    },

    /** Deletes the chosen accounts and follows the deletion. */
    deleteUsers: function() {
        var self = maintenanceUserCleanup;
        var request = self.request( "deleteAll" );
        if( !request || !confirm( maintenance.msg( "usercleanup.delete.confirm", request.count ) ) ) {
            return;
        }
        delete request.count;
        maintenance.call( "maintenance_usercleanup_delete", request ).then( function() {
            self.errorCount = 0;
            self.find( "usercleanup-deletion-errors" ).textContent = "";
            self.poll();
        } ).catch( self.message );
    },

    /** Shows the progress of a running deletion until it is done. */
    poll: function() {
        var self = maintenanceUserCleanup;
        clearTimeout( self.timer );
        maintenance.call( "maintenance_usercleanup_poll", { startIndex: self.errorCount } ).then( function( data ) {
            if( !self.root ) {
                return;
            }
            self.find( "usercleanup-deletion" ).hidden = false;
            self.find( "usercleanup-deletion-state" ).textContent =
                            maintenance.msg( "usercleanup.deletion.state", data.deleted, data.toDeleteTotal, data.failed );
            var progress = self.find( "usercleanup-deletion" ).querySelector( "progress" );
            progress.value = data.toDeleteTotal ? ( data.deleted + data.failed ) * 100 / data.toDeleteTotal : 100;
            ( data.errors || [] ).forEach( function( error ) {
                self.find( "usercleanup-deletion-errors" ).appendChild( maintenance.el( "li", { className: "maintenance-error", textContent: error } ) );
            } );
            self.errorCount += ( data.errors || [] ).length;
            if( data.done ) {
                self.message( maintenance.msg( "usercleanup.deletion.done" ) );
                self.search( 0 );
            } else {
                self.timer = setTimeout( self.poll, 1000 );
            }
        } ).catch( self.message );
    },

    /**
     * Deactivates or reactivates the chosen accounts.
     * @param method the service method
     * @param allField the request field for all found accounts
     * @param key the message key prefix of the action
     */
    changeActive: function( method, allField, key ) {
        var self = maintenanceUserCleanup;
        var request = self.request( allField );
        if( !request || !confirm( maintenance.msg( key + ".confirm", request.count ) ) ) {
            return;
        }
        delete request.count;
        maintenance.call( method, request ).then( function( data ) {
            var done = allField === "deactivateAll" ? data.deactivated : data.reactivated;
            var total = allField === "deactivateAll" ? data.toDeactivateTotal : data.toReactivateTotal;
            var text = [ maintenance.msg( key + ".result", done, total, data.failed ) ].concat( data.errors || [] ).join( "\n" );
            self.message( data.failed ? new Error( text ) : text );
            self.search( self.offset );
        } ).catch( self.message );
    }
};
maintenance.register( "usercleanup", maintenanceUserCleanup );
