/* Maintenance module: shared helpers, the section list and the loading of a section's page. */
var maintenance = {

    /** The section scripts by extension id, each with an init( container, extension ) function. */
    sections: {},

    /** The answer of maintenance_init. */
    initData: null,

    /** The section that is open now. */
    current: null,

    /**
     * Registers the script of a section.
     * @param id the id of the maintenance extension
     * @param section the section's namespace object
     */
    register: function( id, section ) {
        maintenance.sections[id] = section;
    },

    /**
     * Returns the text of a message key from the client bundles, with {0}.. replaced by the arguments.
     * @param key the message key
     */
    msg: function( key ) {
        var texts = window.MSG || {};
        var pattern = texts[key] !== undefined ? texts[key] : key;
        return maintenance.format( pattern, Array.prototype.slice.call( arguments, 1 ) );
    },

    /**
     * Formats a MessageFormat pattern: {n} is replaced by the n-th argument, '' is a single quote.
     * @param pattern the pattern
     * @param args the arguments
     */
    format: function( pattern, args ) {
        return String( pattern ).replace( /''|\{(\d+)[^}]*\}/g, function( match, index ) {
            if( match === "''" ) {
                return "'";
            }
            var value = args[parseInt( index, 10 )];
            return value === undefined || value === null ? "" : String( value );
        } );
    },

    /**
     * Calls a service method with a JSON body.
     * @param method the method name
     * @param data the input data, null for none
     * @return a promise with the answer, null for none; rejected with the server's message
     */
    call: function( method, data ) {
        return fetch( "/maintenance/" + method, {
            method: "POST",
            headers: { "Content-Type": "application/json" },
            body: JSON.stringify( data === undefined ? null : data )
        } ).then( maintenance.readAnswer );
    },

    /**
     * Sends a multipart form to a service method.
     * @param method the method name
     * @param formData the form data
     */
    upload: function( method, formData ) {
        return fetch( "/maintenance/" + method, { method: "POST", body: formData } ).then( maintenance.readAnswer );
    },

    /**
     * Reads the answer of a service call: JSON on success, the message text on an error.
     * @param response the fetch response
     */
    readAnswer: function( response ) {
        return response.text().then( function( text ) {
            if( !response.ok ) {
                throw new Error( text || response.statusText || String( response.status ) );
            }
            return text ? JSON.parse( text ) : null;
        } );
    },

    /**
     * Returns the URL of a method that answers a plain GET (download, icon).
     * @param method the method name
     * @param params the request parameters
     */
    link: function( method, params ) {
        var query = [];
        Object.keys( params || {} ).forEach( function( name ) {
            query.push( encodeURIComponent( name ) + "=" + encodeURIComponent( params[name] ) );
        } );
        return "/maintenance/" + method + ( query.length ? "?" + query.join( "&" ) : "" );
    },

    /**
     * Loads an html fragment.
     * @param url the URL of the fragment
     */
    loadHtml: function( url ) {
        return fetch( url ).then( function( response ) {
            if( !response.ok ) {
                throw new Error( url + ": " + response.status );
            }
            return response.text();
        } );
    },

    /**
     * Returns the URL of a section page. Pages under "weblib/" are combined files of the host.
     * @param htmlPage the page of the extension
     */
    pageUrl: function( htmlPage ) {
        if( htmlPage.indexOf( "weblib/" ) === 0 ) {
            return "/" + htmlPage.substring( "weblib/".length );
        }
        return "/maintenance/" + htmlPage;
    },

    /**
     * Fills the texts of elements with data-msg (text), data-msg-title and data-msg-placeholder attributes.
     * @param root the element to translate
     */
    translate: function( root ) {
        root.querySelectorAll( "[data-msg]" ).forEach( function( e ) {
            e.textContent = maintenance.msg( e.getAttribute( "data-msg" ) );
        } );
        root.querySelectorAll( "[data-msg-title]" ).forEach( function( e ) {
            e.title = maintenance.msg( e.getAttribute( "data-msg-title" ) );
        } );
        root.querySelectorAll( "[data-msg-placeholder]" ).forEach( function( e ) {
            e.placeholder = maintenance.msg( e.getAttribute( "data-msg-placeholder" ) );
        } );
    },

    /**
     * Creates an element.
     * @param tag the tag name
     * @param attrs attributes and properties (className, textContent, onclick, ...)
     * @param children child nodes or strings
     */
    el: function( tag, attrs, children ) {
        var e = document.createElement( tag );
        Object.keys( attrs || {} ).forEach( function( name ) {
            if( name in e ) {
                e[name] = attrs[name];
            } else {
                e.setAttribute( name, attrs[name] );
            }
        } );
        ( children || [] ).forEach( function( child ) {
            if( child !== null && child !== undefined ) {
                e.appendChild( typeof child === "string" ? document.createTextNode( child ) : child );
            }
        } );
        return e;
    },

    /**
     * Shows a message in an element; an Error is shown as an error.
     * @param element the element for the message
     * @param message a text or an Error
     */
    show: function( element, message ) {
        element.textContent = message instanceof Error ? message.message : ( message || "" );
        element.className = "maintenance-message" + ( message instanceof Error ? " maintenance-error" : "" );
        element.hidden = !message;
    },

    /**
     * Returns the display text of a localized key of the server.
     * @param localizedKey the key with its display name
     */
    keyText: function( localizedKey ) {
        var text = localizedKey.displayName !== undefined ? localizedKey.displayName : localizedKey.value;
        return text === undefined || text === null ? localizedKey.key : text;
    },

    /**
     * Formats a byte count.
     * @param bytes the count
     */
    formatSize: function( bytes ) {
        var units = [ "B", "KB", "MB", "GB", "TB" ];
        var i = 0;
        while( bytes >= 1024 && i < units.length - 1 ) {
            bytes /= 1024;
            i++;
        }
        return ( i === 0 ? bytes : bytes.toFixed( 1 ) ) + " " + units[i];
    },

    /**
     * Formats a time stamp in ms; 0 gives an empty text.
     * @param millis the time stamp
     */
    formatDate: function( millis ) {
        return millis ? new Date( millis ).toLocaleString() : "";
    },

    /**
     * Starts the module page: reads the sections and opens the one of the URL hash or the first.
     */
    start: function() {
        var status = document.getElementById( "maintenance-status" );
        maintenance.translate( document );
        maintenance.call( "maintenance_init" ).then( function( data ) {
            maintenance.initData = data;
            var warning = document.getElementById( "maintenance-warning" );
            maintenance.show( warning, data.serverShutdownWarning ? new Error( data.serverShutdownWarning ) : null );
            var nav = document.getElementById( "maintenance-nav" );
            nav.textContent = "";
            ( data.extensions || [] ).forEach( function( extension ) {
                var item = maintenance.el( "a", { href: "#" + extension.id, id: "maintenance-nav-" + extension.id }, [
                    maintenance.el( "span", { className: "maintenance-icon " + extension.iconClass } ),
                    extension.name.split( "." )[0]
                ] );
                item.onclick = function() {
                    maintenance.open( extension );
                };
                nav.appendChild( item );
            } );
            var wanted = location.hash.substring( 1 );
            var first = ( data.extensions || [] ).filter( function( e ) {
                return e.id === wanted;
            } )[0] || ( data.extensions || [] )[0];
            if( first ) {
                maintenance.open( first );
            }
        } ).catch( function( e ) {
            maintenance.show( status, e );
        } );
    },

    /**
     * Opens a section: loads its page into the content area and calls the section's init function.
     * @param extension the extension definition of maintenance_init
     */
    open: function( extension ) {
        var content = document.getElementById( "maintenance-content" );
        if( maintenance.current && maintenance.current.leave ) {
            maintenance.current.leave();
        }
        maintenance.current = null;
        document.querySelectorAll( "#maintenance-nav a" ).forEach( function( a ) {
            a.classList.toggle( "active", a.id === "maintenance-nav-" + extension.id );
        } );
        document.getElementById( "maintenance-title" ).textContent = extension.name.split( "." )[0];
        content.textContent = "";
        maintenance.loadHtml( maintenance.pageUrl( extension.htmlPage ) ).then( function( html ) {
            content.innerHTML = html;
            maintenance.translate( content );
            var section = maintenance.sections[extension.id];
            if( section ) {
                maintenance.current = section;
                section.init( content, extension );
            }
        } ).catch( function( e ) {
            maintenance.show( document.getElementById( "maintenance-status" ), e );
        } );
    }
};
